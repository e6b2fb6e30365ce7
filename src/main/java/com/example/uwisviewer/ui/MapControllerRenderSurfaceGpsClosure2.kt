package com.example.uwisviewer.ui

import kotlin.jvm.internal.Lambda
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

internal class MapControllerRenderSurfaceGpsClosure2(private val pointSource: String) : Lambda<Layer>(0),
    Function0<Layer> {
    override fun invoke(): Layer {
        val layer = SymbolLayer("uwis-surface-gps-circle", pointSource)
        val properties = arrayOf(
            PropertyFactory.iconImage(Expression.get("gps_icon")),
            PropertyFactory.iconSize(0.75f),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconAnchor("center"),
        )
        return layer.withProperties(*properties)
    }
}
