// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.sources

/** Options of a GeoJSON source; line metrics let a line layer use line-progress (a line gradient). */
class GeoJsonOptions {
    var lineMetrics = false
        private set

    fun withLineMetrics(lineMetrics: Boolean) = apply { this.lineMetrics = lineMetrics }
}
