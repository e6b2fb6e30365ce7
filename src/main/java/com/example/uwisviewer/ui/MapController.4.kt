package com.example.uwisviewer.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.uwisviewer.wire.PacketRouter
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Controls the map: buoy markers and their links, the editable buoy marker,
 * zoom controls and camera fitting.
 */
class MapController : PacketRouter.DiverPositionListener {
    private lateinit var map: MapLibreMap
    private lateinit var style: Style
    private lateinit var appCtx: Context

    private val ui = Handler(Looper.getMainLooper())

    private val diverFeatures = LinkedHashMap<Int, Feature>()
    private val staticMarksById = LinkedHashMap<Int, Feature>()
    private val dynamicMarksById = LinkedHashMap<Int, Feature>()
    
    private val surfaceGps = SurfaceGpsTrail()

    private var lastUserGestureAt: Long = 0L
    private var autoFitEnabled: Boolean = false

    private val lastGood = LinkedHashMap<String, Pair<Double, Double>>()
    private val buoyFeatures = LinkedHashMap<String, Feature>()
    private var didAutoFitOnce: Boolean = false
    private var buoyVisibleBroadcastSent: Boolean = false

    private var editBuoyFeature: Feature? = null
    private var editBuoyLonLat: Pair<Double, Double>? = null
    private var editBuoyTag: String? = null
    private var editBuoyFixed: Boolean = false

    private var editBuoyPickActive: Boolean = false
    private var editBuoyCandidateCallback: ((Double, Double) -> Unit)? = null
    private var editBuoyMapClickListener: MapLibreMap.OnMapClickListener? = null

    private fun fitCameraToData(
        force: Boolean,
        mc: MapController,
        singlePointZoom: Double,
        edgePaddingPx: Int
    ) {
        if (!force && !mc.mayAutoFit()) return
        val pts = mutableListOf<Point>()
        mc.buoyFeatures.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }
        mc.diverFeatures.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }
        mc.surfaceGps.getDivers().values.forEach { it.current?.let { c -> pts.add(Point.fromLngLat(c.lon, c.lat)) } }
        mc.staticMarksById.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }
        mc.dynamicMarksById.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }

        when (pts.size) {
            0 -> Unit
            1 -> {
                val p = pts.first()
                mc.map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(p.latitude(), p.longitude()), singlePointZoom)
                )
            }
            else -> {
                val b = LatLngBounds.Builder()
                pts.forEach { b.include(LatLng(it.latitude(), it.longitude())) }
                mc.map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), edgePaddingPx))
            }
        }
    }

    // Adjusts zoom with animation and records it as a user gesture
    fun zoomIn() {
        map.animateCamera(CameraUpdateFactory.zoomIn())
        lastUserGestureAt = System.currentTimeMillis()
    }

    fun zoomOut() {
        map.animateCamera(CameraUpdateFactory.zoomOut())
        lastUserGestureAt = System.currentTimeMillis()
    }

    fun setAutoFitEnabled(enabled: Boolean) {
        autoFitEnabled = enabled
    }

    fun getCurrentMasterBuoyPosition(): Pair<Double, Double>? = lastGood["master"]

    fun getCurrentSupport1BuoyPosition(): Pair<Double, Double>? = lastGood["s1"]

    fun getCurrentSupport2BuoyPosition(): Pair<Double, Double>? = lastGood["s2"]

    fun showEditBuoy(tag: String, lon: Double, lat: Double, fixed: Boolean) {
        ui.post {
            ensureEditBuoySourceAndLayer()

            val shortLabel = buoyShortLabel(tag)
            ensureEditBuoyLabelImage(shortLabel, fixed)

            val labelKey = if (fixed) {
                "uwis-edit-buoy-$shortLabel-fixed"
            } else {
                "uwis-edit-buoy-$shortLabel"
            }

            editBuoyTag = tag
            editBuoyFixed = fixed
            editBuoyLonLat = lon to lat

            val f = Feature.fromGeometry(Point.fromLngLat(lon, lat))
            f.addStringProperty("label_key", labelKey)
            editBuoyFeature = f

            val src = style.getSourceAs<GeoJsonSource>("uwis-edit-buoy")
            src?.setGeoJson(FeatureCollection.fromFeatures(arrayOf(editBuoyFeature!!)))

            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
            }
        }
    }

    fun moveEditBuoy(lon: Double, lat: Double) {
        ui.post {
            val tag = editBuoyTag ?: return@post

            val shortLabel = buoyShortLabel(tag)

            val labelKey = if (editBuoyFixed) {
                "uwis-edit-buoy-$shortLabel-fixed"
            } else {
                "uwis-edit-buoy-$shortLabel"
            }

            editBuoyLonLat = lon to lat

            val f = Feature.fromGeometry(Point.fromLngLat(lon, lat))
            f.addStringProperty("label_key", labelKey)
            editBuoyFeature = f

            val src = style.getSourceAs<GeoJsonSource>("uwis-edit-buoy")
            src?.setGeoJson(FeatureCollection.fromFeatures(arrayOf(editBuoyFeature!!)))

            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
            }
        }
    }

    fun hideEditBuoy() {
        ui.post {
            editBuoyFeature = null
            editBuoyLonLat = null
            editBuoyTag = null
            editBuoyFixed = false

            val src = style.getSourceAs<GeoJsonSource>("uwis-edit-buoy")
            src?.setGeoJson(FeatureCollection.fromFeatures(arrayOf<Feature>()))

            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
            }
        }
    }

    fun getEditBuoyPosition(): Pair<Double, Double>? = editBuoyLonLat

    private fun buoyShortLabel(tag: String): String {
        return when (tag) {
            "master" -> "M"
            "s1" -> "S1"
            "s2" -> "S2"
            else -> tag.uppercase(Locale.ROOT)
        }
    }

    fun beginEditBuoyPickMode(
        tag: String,
        initialLon: Double,
        initialLat: Double,
        fixed: Boolean,
        onCandidateTapped: ((Double, Double) -> Unit)
    ) {
        ui.post {
            editBuoyCandidateCallback = onCandidateTapped
            editBuoyPickActive = true

            showEditBuoy(tag, initialLon, initialLat, fixed)

            if (editBuoyMapClickListener == null) {
                editBuoyMapClickListener = MapLibreMap.OnMapClickListener { point ->
                    if (!editBuoyPickActive) return@OnMapClickListener false

                    val lon = point.longitude
                    val lat = point.latitude

                    moveEditBuoy(lon, lat)
                    editBuoyCandidateCallback?.invoke(lon, lat)

                    true
                }
                editBuoyMapClickListener?.let { map.addOnMapClickListener(it) }
            }
        }
    }

    fun finishEditBuoyPickMode(): Pair<Double, Double>? {
        val p = editBuoyLonLat

        ui.post {
            editBuoyPickActive = false
            editBuoyCandidateCallback = null

            editBuoyMapClickListener?.let {
                try {
                    map.removeOnMapClickListener(it)
                } catch (_: Throwable) {
                }
            }
            editBuoyMapClickListener = null

            hideEditBuoy()
        }

        return p
    }

    fun cancelEditBuoyPickMode() {
        ui.post {
            editBuoyPickActive = false
            editBuoyCandidateCallback = null

            editBuoyMapClickListener?.let {
                try {
                    map.removeOnMapClickListener(it)
                } catch (_: Throwable) {
                }
            }
            editBuoyMapClickListener = null

            hideEditBuoy()
        }
    }

    override fun onBuoyStatus(
        master: Pair<Double, Double>?,
        s1: Pair<Double, Double>?,
        s2: Pair<Double, Double>?,
        conn: Int
    ) {
        ui.post {
            setupBuoyLayers()
            ensureBuoyLinkLayer()

            buoyFeatures.clear()

            var anyReliable = false

            fun reliableBit(tag: String): Int {
                return when (tag) {
                    "master" -> 0x01
                    "s1" -> 0x02
                    "s2" -> 0x04
                    else -> 0
                }
            }

            fun putBuoy(tag: String, pos: Pair<Double, Double>?) {
                val bit = reliableBit(tag)
                val reliable = (conn and bit) != 0
                if (reliable) anyReliable = true

                val okNew = pos?.let { isValidLonLat(it.first, it.second) } ?: false

                if (reliable && okNew && pos != null) {
                    lastGood[tag] = pos
                }

                val use = if (reliable) pos.takeIf { okNew } else lastGood[tag]
                if (use == null) {
                    buoyFeatures.remove(tag)
                    return
                }

                val shortLabel = buoyShortLabel(tag)
                val fixedMarker = hasFixedCoordinatesForBuoy(tag)

                val labelKey = if (fixedMarker) {
                    "uwis-buoy-$shortLabel-fixed"
                } else {
                    "uwis-buoy-$shortLabel"
                }

                val f = Feature.fromGeometry(Point.fromLngLat(use.first, use.second))
                f.addStringProperty("label_key", labelKey)
                f.addNumberProperty("reliable", if (reliable) 1 else 0)
                buoyFeatures[tag] = f
            }

            putBuoy("master", master)
            putBuoy("s1", s1)
            putBuoy("s2", s2)

            val src = style.getSourceAs<GeoJsonSource>("uwis-buoys")
            src?.setGeoJson(FeatureCollection.fromFeatures(buoyFeatures.values.toTypedArray()))

            val pMaster = (buoyFeatures["master"]?.geometry() as? Point)
            val pS1 = (buoyFeatures["s1"]?.geometry() as? Point)
            val pS2 = (buoyFeatures["s2"]?.geometry() as? Point)

            val dynamicLinesFeatures = ArrayList<Feature>()

            fun addSegment(a: Point?, b: Point?) {
                if (a == null || b == null) return
                val line = LineString.fromLngLats(
                    listOf(
                        Point.fromLngLat(a.longitude(), a.latitude()),
                        Point.fromLngLat(b.longitude(), b.latitude())
                    )
                )
                dynamicLinesFeatures.add(Feature.fromGeometry(line))
            }

            addSegment(pMaster, pS1)
            addSegment(pS1, pS2)
            addSegment(pMaster, pS2)

            val srcLines = style.getSourceAs<GeoJsonSource>("uwis-buoy-links")
            srcLines?.setGeoJson(FeatureCollection.fromFeatures(dynamicLinesFeatures.toTypedArray()))

            // Sicherstellen, dass alle Label-Bitmaps vorhanden sind
            ensureBuoyLabelImages()

            // Label-Symbol-Layer registrieren
            ensureBuoyLabelLayer()

            updateStatus()

            if (!buoyVisibleBroadcastSent && anyReliable && buoyFeatures.isNotEmpty()) {
                buoyVisibleBroadcastSent = true
                appCtx.sendBroadcast(
                    Intent("UWIS_BUOY_VISIBLE").setPackage(appCtx.packageName)
                )
                Log.i("MapController", "Buoy became visible on map → ACTION_BUOY_VISIBLE")
            }

            if (!didAutoFitOnce && buoyFeatures.isNotEmpty()) {
                centerToDataOnce()
                didAutoFitOnce = true
            }

            if (anyReliable) {
                requestPulse()
            }

            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
            }
        }
    }

}
