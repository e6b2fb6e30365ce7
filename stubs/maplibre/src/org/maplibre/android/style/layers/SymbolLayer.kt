// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {

    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { setProperties(*properties) }

    fun withFilter(filter: Expression): SymbolLayer = apply { this.filter = filter }
}
