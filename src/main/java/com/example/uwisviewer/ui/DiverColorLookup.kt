package com.example.uwisviewer.ui

// Bound reference to MapController.colorForDiver.
internal class DiverColorLookup(private val controller: MapController) : (Int) -> String {
    override fun invoke(diverId: Int): String = controller.colorForDiver(diverId)
}
