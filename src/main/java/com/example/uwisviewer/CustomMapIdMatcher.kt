package com.example.uwisviewer

import com.example.uwisviewer.maps.CustomMap

// Matches the pending custom map with this id.
internal class CustomMapIdMatcher(private val id: String) : (CustomMap) -> Boolean {
    override fun invoke(m: CustomMap): Boolean = m.id == id
}
