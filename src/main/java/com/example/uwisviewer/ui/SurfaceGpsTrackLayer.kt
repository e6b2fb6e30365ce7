/*
 * Supplies a thin, semi-transparent line layer for the track source, colouring each line by that
 * feature's own color property.
 */
package com.example.uwisviewer.ui

import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory

internal class SurfaceGpsTrackLayer(private val trackSource: String) : () -> Layer {
    /**
     * Round caps and joins soften the ends and corners of the narrow line.
     */
    override fun invoke(): Layer = LineLayer("uwis-surface-gps-track", trackSource)
        .withProperties(
            PropertyFactory.lineWidth(1.0f),
            PropertyFactory.lineColor(Expression.get("color")),
            PropertyFactory.lineOpacity(0.65f),
            PropertyFactory.lineCap("round"),
            PropertyFactory.lineJoin("round")
        )
}
