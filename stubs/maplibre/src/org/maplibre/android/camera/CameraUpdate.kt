// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

/** A change of camera, resolved against the map's current camera and size. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}
