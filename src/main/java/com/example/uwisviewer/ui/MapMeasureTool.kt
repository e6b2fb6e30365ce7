/*
 * Lets the user measure the distance and bearing between two points on the map. Map clicks add up
 * to two endpoints to a shared list. A transparent overlay view, added above the map, takes
 * touches that land near an endpoint and drags that endpoint by turning screen coordinates back
 * into map coordinates. Every change to the points goes through render, which rebuilds one GeoJSON
 * source of point and line features and writes the distance and bearing text from MeasureMath.
 * setActive switches the whole tool and creates the source, images and layers on activation;
 * dispose unhooks the listeners and is the only place those style objects are removed.
 */
package com.example.uwisviewer.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.example.uwisviewer.R
import com.example.uwisviewer.maps.LayerOrchestrator

import java.util.Locale

import kotlin.math.hypot
import kotlin.math.roundToInt

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Two-point distance and true-bearing tool on the map. Endpoints are
 * placed by taps and can be dragged by their handles. While the tool
 * is active the map's double-tap zoom is disabled; the previous
 * setting is restored when the tool is switched off.
 */
internal class MapMeasureTool(
    private val activity: Activity,
    private val mapView: MapView,
    private val map: MapLibreMap,
    private val style: Style,
    private val activeChanged: (Boolean) -> Unit
) {
    /**
     * The single source that all four tool layers read, told apart by geometry-type filters.
     */
    private val sourceId = "uwis-measure-source"
    /**
     * ensureLayers picks layers by index (0 halo, 1 dashed line, 2 circles, 3 letter icons), and
     * dispose removes them in reverse of this order.
     */
    private val layerIds = listOf(
        "uwis-measure-halo", "uwis-measure-line", "uwis-measure-points", "uwis-measure-labels"
    )

    /**
     * Gates both the map click listener and the drag surface; while false, both hand touches back
     * to the map.
     */
    private var active = false
    /**
     * Holds zero, one or two points; index 0 is endpoint A and index 1 is endpoint B.
     */
    private val points = mutableListOf<LatLng>()

    private val panel: View = activity.findViewById(R.id.measurePanel)
    private val result: TextView = activity.findViewById(R.id.measureResult)
    private val button: ImageButton = activity.findViewById(R.id.btnMeasure)
    /**
     * The cast throws if the map's parent is not a ConstraintLayout, because the drag surface must
     * be added as its sibling.
     */
    private val parent = mapView.parent as ConstraintLayout
    /**
     * Captured on each activation and written back on deactivation.
     */
    private var doubleTapWasEnabled = true

    /**
     * Index into points of the handle being dragged, or -1 when no drag is in progress.
     */
    private var dragging = -1
    /**
     * Offset from the finger to the handle's centre, kept so the handle does not jump under the
     * finger when a drag starts.
     */
    private val dragOffset = PointF()
    /**
     * 28 dp in pixels; at density 3.0 the grab radius is 84 px.
     */
    private val handleRadius = 28f * activity.resources.displayMetrics.density

    /** Transparent view above the map that takes over touches starting
     *  on an endpoint handle; any other touch falls through to the map. */
    private val dragSurface = object : View(activity) {

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Returning false on ACTION_DOWN means this view gets no more events from that
            // gesture, so the map receives it.
            if (!active) return false
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Grab the nearest handle if the press is within reach
                // of it; otherwise leave the touch to the map.
                dragging = points.indices.minByOrNull { i ->
                    val p = map.projection.toScreenLocation(points[i])
                    hypot((p.x - event.x).toDouble(), (p.y - event.y).toDouble()).toFloat()
                }?.takeIf {
                    // Measures the nearest handle again to apply the radius: at radius 84 px, a
                    // press 30 px away grabs it and a press 100 px away leaves dragging at -1.
                    map.projection.toScreenLocation(points[it]).let { p ->
                        hypot((p.x - event.x).toDouble(), (p.y - event.y).toDouble()).toFloat()
                    } <= handleRadius
                } ?: -1
                if (dragging < 0) return false
                val p = map.projection.toScreenLocation(points[dragging])
                // Example: handle at (100, 200) and press at (110, 190) give offset (-10, 10),
                // which each move adds back to the finger position.
                dragOffset.set(p.x - event.x, p.y - event.y)
                // Stops ancestors from intercepting the drag, for example as a scroll.
                parent.requestDisallowInterceptTouchEvent(true)
                return true
            }
            if (dragging < 0) return false
            // Moves with more than one pointer are ignored but still consumed below.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {
                // Each move turns the offset screen point back into a LatLng and redraws, so the
                // line and result text follow the finger.
                points[dragging] = map.projection.fromScreenLocation(
                    PointF(event.x + dragOffset.x, event.y + dragOffset.y)
                )
                render()
            }
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) {
                dragging = -1
                parent.requestDisallowInterceptTouchEvent(false)
                // Only a finished press counts as a click; a cancelled one does not.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
            return true
        }
    }.also {
        it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        it.visibility = View.GONE
    }

    /**
     * When active, every tap is consumed, so a third tap after both points are placed is swallowed
     * and changes nothing.
     */
    private val click = MapLibreMap.OnMapClickListener { latLng ->
        if (!active) return@OnMapClickListener false
        if (points.size < 2) {
            points.add(latLng)
            render()
        }
        true
    }

    init {
        // Sibling directly above the map, constrained to the map's bounds.
        val surfaceLp = ConstraintLayout.LayoutParams(0, 0).apply {
            startToStart = mapView.id; endToEnd = mapView.id
            topToTop = mapView.id; bottomToBottom = mapView.id
        }
        // Inserting at the map's index plus one stacks the surface directly above the map; the 0×0
        // size with four constraints stretches it to the map's bounds.
        parent.addView(dragSurface, parent.indexOfChild(mapView) + 1, surfaceLp)
        map.addOnMapClickListener(click)
        button.setOnClickListener { setActive(!active) }
        activity.findViewById<View>(R.id.measureClear).setOnClickListener {
            // Clearing keeps the tool active, so the next two taps place new points.
            points.clear()
            render()
        }
        activity.findViewById<View>(R.id.measureClose).setOnClickListener {
            setActive(false)
        }
    }

    fun setActive(enabled: Boolean) {
        // Repeated calls return early, which keeps a second activation from saving the
        // already-disabled double-tap state.
        if (active == enabled) return
        active = enabled
        dragging = -1
        if (active) {
            doubleTapWasEnabled = map.uiSettings.isDoubleTapGesturesEnabled
            map.uiSettings.isDoubleTapGesturesEnabled = false
        } else {
            map.uiSettings.isDoubleTapGesturesEnabled = doubleTapWasEnabled
            // Scroll capture belongs to the tool; hand it back.
            parent.requestDisallowInterceptTouchEvent(false)
        }
        // Points are dropped both when switching on and when switching off.
        points.clear()
        panel.visibility = if (active) View.VISIBLE else View.GONE
        dragSurface.visibility = if (active) View.VISIBLE else View.GONE
        button.imageTintList =
            ColorStateList.valueOf(if (active) Color.rgb(255, 210, 0) else Color.WHITE)
        button.isSelected = active
        activeChanged(active)
        // Layers are created only on activation; on deactivation render just empties the existing
        // source.
        if (active) ensureLayers()
        render()
    }

    private fun ensureLayers() {
        LayerOrchestrator.ensureAnchors(style)
        // Reuses the source when the tool is switched on again.
        if (style.getSource(sourceId) == null) {
            style.addSource(GeoJsonSource(sourceId, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        val isLine = Expression.eq(Expression.geometryType(), Expression.literal("LineString"))
        val isPoint = Expression.eq(Expression.geometryType(), Expression.literal("Point"))
        val lineLayers = listOf<LineLayer>(
            LineLayer(layerIds[0], sourceId).withFilter(isLine).withProperties(
                PropertyFactory.lineColor("#FFFFFF"),
                PropertyFactory.lineWidth(6f),
                PropertyFactory.lineOpacity(0.8f)
            ),
            LineLayer(layerIds[1], sourceId).withFilter(isLine).withProperties(
                PropertyFactory.lineColor("#172D46"),
                PropertyFactory.lineWidth(2.5f),
                PropertyFactory.lineDasharray(arrayOf(3f, 2f))
            )
        )
        // ensureLayerAdded skips any layer id already in the style, so repeated activation adds
        // nothing twice.
        for (layer in lineLayers) {
            ensureLayerAdded(layer)
        }
        ensureLayerAdded(CircleLayer(layerIds[2], sourceId)
            .withFilter(isPoint)
            .withProperties(
                PropertyFactory.circleColor("#172D46"),
                PropertyFactory.circleRadius(14f),
                PropertyFactory.circleStrokeWidth(2f),
                PropertyFactory.circleStrokeColor("#FFFFFF")
            ))
        // Endpoint images A / B.
        for (letter in listOf("A", "B")) {
            val id = "uwis-measure-$letter"
            if (style.getImage(id) == null) {
                // The letter is centred in a 40×40 bitmap; ascent is negative, so with ascent -26
                // and descent 7 the baseline is 20 + 9.5 = 29.5.
                val bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = 28f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                }
                Canvas(bmp).drawText(
                    letter, 20f, 20f - (paint.ascent() + paint.descent()) / 2, paint
                )
                style.addImage(id, bmp)
            }
        }
        // Each point feature picks its A or B image through the "image" property that render sets.
        ensureLayerAdded(SymbolLayer(layerIds[3], sourceId)
            .withFilter(isPoint)
            .withProperties(
                PropertyFactory.iconImage(Expression.get("image")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)
            ))
        LayerOrchestrator.normalizeUwisOverlays(style)
    }

    private fun ensureLayerAdded(layer: Layer) {
        if (style.getLayer(layer.id) == null) {
            // Layers are placed relative to the custom anchor layer that ensureAnchors sets up
            // first.
            LayerOrchestrator.addOrPlaceAbove(style, layer, "uwis-custom-anchor-lyr")
        }
    }

    private fun render() {
        val features = mutableListOf<Feature>()
        // The first point gets image A and the second gets image B.
        points.forEachIndexed { i, ll ->
            features.add(Feature.fromGeometry(Point.fromLngLat(ll.longitude, ll.latitude)).apply {
                addStringProperty("image", "uwis-measure-${if (i == 0) "A" else "B"}")
            })
        }
        // The line feature and the measurement text exist only once both endpoints are placed.
        if (points.size == 2) {
            features.add(Feature.fromGeometry(LineString.fromLngLats(
                points.map { Point.fromLngLat(it.longitude, it.latitude) }
            )))
            val m = MeasureMath.between(
                points[0].latitude, points[0].longitude,
                points[1].latitude, points[1].longitude
            )
            // 999.94 m shows as "999.9 m", while 1234.5 m shows as "1.23 km".
            val dist = if (m.meters < 1000) {
                String.format(Locale.US, "%.1f m", m.meters)
            } else {
                String.format(Locale.US, "%.2f km", m.meters / 1000)
            }
            // Bearing A→B, or a dash when it is undefined.
            val bearing = m.bearing?.let {
                // Rounding 359.6 gives 360, and % 360 turns that into "000°T"; %03d pads 5.2 to
                // "005°T".
                String.format(Locale.US, "%03d°T", it.roundToInt() % 360)
            } ?: "—"
            result.text = "A → B · $dist · $bearing"
        } else {
            // With no points the start prompt shows; with one point the prompt for the second
            // point shows.
            result.setText(
                if (points.isEmpty()) R.string.measure_start else R.string.measure_end
            )
        }
        // If the source is absent, for example before the first activation, no GeoJSON is written.
        style.getSourceAs<GeoJsonSource>(sourceId)
            ?.setGeoJson(FeatureCollection.fromFeatures(features.toTypedArray()))
    }

    fun dispose() {
        // Wrapped so that a failure while switching off does not stop the cleanup below.
        runCatching { setActive(false) }
        map.removeOnMapClickListener(click)
        parent.removeView(dragSurface)
        button.setOnClickListener(null)
        activity.findViewById<View>(R.id.measureClear).setOnClickListener(null)
        activity.findViewById<View>(R.id.measureClose).setOnClickListener(null)
        // Tool-owned layers/source are removed only here.
        for (id in layerIds.reversed()) {
            runCatching {
                if (style.getLayer(id) != null) style.removeLayer(id)
            }
        }
        runCatching {
            // The source is removed only after the layers that read it.
            if (style.getSource(sourceId) != null) style.removeSource(sourceId)
        }
    }
}
