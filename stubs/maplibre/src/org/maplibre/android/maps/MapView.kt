// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.exceptions.MapLibreConfigurationException

/**
 * The map view: an empty FrameLayout that owns one MapLibreMap. It draws nothing; taps, long presses,
 * double taps and drags reach the map's listeners and camera as the real gestures do.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    init {
        if (!isInEditMode && !MapLibre.hasInstance()) {
            throw MapLibreConfigurationException(
                "Using MapView requires calling MapLibre.getInstance(Context context) before inflating or creating the view."
            )
        }
    }

    private val map = MapLibreMap(this)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = map.notifyMapClick(PointF(e.x, e.y))

        override fun onLongPress(e: MotionEvent) {
            map.notifyMapLongClick(PointF(e.x, e.y))
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!map.uiSettings.isDoubleTapGesturesEnabled) return false
            map.moveCamera(CameraUpdateFactory.zoomIn(), MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val target = map.projection.fromScreenLocation(PointF(width / 2f + distanceX, height / 2f + distanceY))
            map.moveCamera(CameraUpdateFactory.newLatLng(target), MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE)
            return true
        }
    })

    // Lifecycle: there is no renderer to start, pause or save.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)
}
