package com.example.uwisviewer

import com.example.uwisviewer.maps.CustomMap

// Matches the pending custom map with this id.
internal class MainActivityCustomMapToggledReceiverOnReceiveClosure1x2(private val id: String) : (CustomMap) -> Boolean {
    override fun invoke(m: CustomMap): Boolean = m.id == id
}
