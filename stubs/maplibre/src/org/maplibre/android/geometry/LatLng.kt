// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.geometry

/** A geographic position in degrees. */
data class LatLng(var latitude: Double, var longitude: Double)
