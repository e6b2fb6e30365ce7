// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** Where the camera looks (no tilt or bearing in the stand-in). */
data class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double)
