package com.example.uwisviewer.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MapController.colorForDiver.
internal class MapControllerAttachDiverInfoOverlayClosure2(private val receiver: Any) : Function1<Int, String> {
    override fun invoke(p1: Int): String = (receiver as MapController).colorForDiver(p1)
}
