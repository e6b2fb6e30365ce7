// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers

class BackgroundLayer(id: String) : Layer(id, null) {

    fun withProperties(vararg properties: PropertyValue<*>): BackgroundLayer = apply { setProperties(*properties) }
}
