// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

object CameraUpdateFactory {

    fun newLatLng(latLng: LatLng): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom) }

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate { it.getCameraForLatLngBounds(bounds, intArrayOf(padding, padding, padding, padding)) }

    fun zoomIn(): CameraUpdate =
        CameraUpdate { CameraPosition(it.cameraPosition.target, it.cameraPosition.zoom + 1) }

    fun zoomOut(): CameraUpdate =
        CameraUpdate { CameraPosition(it.cameraPosition.target, it.cameraPosition.zoom - 1) }
}
