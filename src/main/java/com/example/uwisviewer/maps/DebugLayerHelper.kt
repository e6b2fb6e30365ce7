/*
 * Logs each layer of a MapLibre style with its index and visibility value, index 0 being the
 * bottom of the draw order.
 */
package com.example.uwisviewer.maps

import android.util.Log
import org.maplibre.android.maps.Style

object DebugLayerHelper {
    private const val TAG = "UWIS/LAYERS"

    /** Logs the style's layer stack, bottom to top. */
    fun dumpStyleLayers(style: Style) {
        val layers = style.layers
        Log.d(TAG, "---- ${layers.size} layers (bottom → top) ----")
        layers.forEachIndexed { i, layer ->
            Log.d(TAG, "$i  ${layer.id}  visibility=${layer.visibility.value}")
        }
    }
}
