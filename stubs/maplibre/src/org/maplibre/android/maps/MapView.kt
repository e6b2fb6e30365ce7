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

/**
 * The map view: an empty FrameLayout that owns one MapLibreMap. It draws nothing; taps and long presses
 * reach the map's listeners as the real gestures do.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val map = MapLibreMap(this)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = map.notifyMapClick(PointF(e.x, e.y))

        override fun onLongPress(e: MotionEvent) {
            map.notifyMapLongClick(PointF(e.x, e.y))
        }
    })

    // Lifecycle: there is no renderer to start, pause or save.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    /**
     * Only taps and long presses reach the map; there is no pan, pinch or double-tap zoom as in
     * MapLibre.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)
}
