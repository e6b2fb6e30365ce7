/*
 * Supplies a symbol layer that draws, beside each point of the given source, the image named by
 * that feature's depth_key property.
 */
package com.example.uwisviewer.ui

import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

internal class SurfaceGpsLabelLayer(private val pointSource: String) : () -> Layer {
    /**
     * The left anchor plus a 24-unit rightward shift measured in viewport space keeps the image at
     * the same screen offset from its point when the map rotates.
     */
    override fun invoke(): Layer = SymbolLayer("uwis-surface-gps-label", pointSource)
        .withProperties(
            PropertyFactory.iconImage(Expression.get("depth_key")),
            PropertyFactory.iconSize(1.06f),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconAnchor("left"),
            PropertyFactory.iconTranslate(arrayOf(24.0f, 0.0f)),
            PropertyFactory.iconTranslateAnchor("viewport"),
        )
}
