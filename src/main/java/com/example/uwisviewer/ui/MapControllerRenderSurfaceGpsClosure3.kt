package com.example.uwisviewer.ui

import kotlin.jvm.internal.Lambda
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

internal class MapControllerRenderSurfaceGpsClosure3(private val pointSource: String) : Lambda<Layer>(0),
    Function0<Layer> {
    override fun invoke(): Layer {
        val layer = SymbolLayer("uwis-surface-gps-label", pointSource)
        val properties = arrayOf(
            PropertyFactory.iconImage(Expression.get("depth_key")),
            PropertyFactory.iconSize(1.06f),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconAnchor("left"),
            PropertyFactory.iconTranslate(arrayOf((24.0f), (0.0f))),
            PropertyFactory.iconTranslateAnchor("viewport"),
        )
        return layer.withProperties(*properties)
    }
}
