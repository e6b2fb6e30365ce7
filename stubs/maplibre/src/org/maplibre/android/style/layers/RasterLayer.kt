// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {

    fun withProperties(vararg properties: PropertyValue<*>): RasterLayer = apply { setProperties(*properties) }

    val rasterOpacity: PropertyValue<Float>
        get() = property("raster-opacity", 1f)
}
