package com.example.uwisviewer.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MapController.colorForDiver.
internal class MapControllerAttachDiverInfoOverlayClosure2(receiver: Any) : FunctionReferenceImpl(1, receiver, MapController::class.java, "colorForDiver", "colorForDiver(I)Ljava/lang/String;", 0), Function1<Int, String> {
    override fun invoke(p1: Int): String = (receiver as MapController).colorForDiver(p1)
}
