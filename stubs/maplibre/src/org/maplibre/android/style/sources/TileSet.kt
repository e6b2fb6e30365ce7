// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.sources

/** A TileJSON description: version, tile URL templates and zoom range. */
class TileSet(tilejson: String, vararg val tiles: String) {
    var minZoom: Float? = null
    var maxZoom: Float? = null
}
