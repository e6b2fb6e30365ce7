/*
 * Supplies a MapLibre symbol layer that draws each point of the given source as the icon named by
 * that feature's gps_icon property.
 */
package com.example.uwisviewer.ui

import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer

internal class SurfaceGpsCircleLayer(private val pointSource: String) : () -> Layer {
    /**
     * Each call builds a new layer with this fixed id, so only one instance can sit in a style;
     * overlap settings keep markers from being hidden.
     */
    override fun invoke(): Layer = SymbolLayer("uwis-surface-gps-circle", pointSource)
        .withProperties(
            PropertyFactory.iconImage(Expression.get("gps_icon")),
            PropertyFactory.iconSize(0.75f),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.iconAnchor("center"),
        )
}
