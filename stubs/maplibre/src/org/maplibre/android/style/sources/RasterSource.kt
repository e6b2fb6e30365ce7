// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.sources

/** A raster tile source; it keeps its TileSet (no tile is loaded). */
class RasterSource(id: String, val tileSet: TileSet, tileSize: Int) : Source(id)
