package com.example.uwisviewer.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.PacketRouter
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MapController : PacketRouter.DiverPositionListener {

    private lateinit var appCtx: Context
    private lateinit var map: MapLibreMap
    private lateinit var style: Style

    /** Layer that diver-owned layers are placed above. */
    private val anchorLayerId = "uwis-custom-anchor-lyr"

    // Diver-owned sources/layers IDs
    private val surfaceGpsLyrId = "uwis-surface-gps-circle"
    private val surfaceGpsTrackLyrId = "uwis-surface-gps-track"
    private val surfaceGpsLabelLyrId = "uwis-surface-gps-label"

    // Dedicated source+layer IDs for static/dynamic marks
    private val staticMarksSourceId = "uwis-static-marks"
    private val dynamicMarksSourceId = "uwis-dynamic-marks"

    private val staticIconLyrId = "uwis-static-icon"
    private val staticLabelLyrId = "uwis-static-label"
    private val dynIconLyrId = "uwis-dyn-icon"
    private val dynLabelLyrId = "uwis-dyn-label"

    private val trackPoints = LinkedHashMap<Int, MutableList<Point>>()

    // Per-diver surface GPS state: the most recent fix plus track segments.
    private val surfaceGps = SurfaceGpsTrail()

    // Builds (once per diver/color) the surface GPS marker: halo, numbered disc with dashed ring, and a "GPS" badge.
    private fun ensureSurfaceGpsImage(diverId: Int, color: String): String {
        val key = "uwis-surface-gps-icon-v2-$diverId-$color"
        if (style.getImage(key) != null) return key
        val bmp = Bitmap.createBitmap(128, 112, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = RadialGradient(
            64f, 56f, 48f,
            intArrayOf(0x9000B4FF.toInt(), 0x6000B4FF, 0x0000B4FF),
            floatArrayOf(0f, 0.65f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(64f, 56f, 48f, paint)
        paint.shader = null
        paint.color = 0x99000000.toInt()
        canvas.drawCircle(64f, 56f, 35f, paint)
        paint.color = 0xEBFFFFFF.toInt()
        canvas.drawCircle(64f, 56f, 31f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6f
        paint.color = Color.parseColor(color)
        paint.pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
        canvas.drawCircle(64f, 56f, 28f, paint)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#003B5C")
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 28f
        canvas.drawText(diverId.toString(), 64f, 56f - (paint.ascent() + paint.descent()) / 2f, paint)
        paint.color = 0xA6000000.toInt()
        canvas.drawRoundRect(68f, 8f, 124f, 48f, 20f, 20f, paint)
        paint.color = Color.parseColor("#00B4FF")
        canvas.drawRoundRect(72f, 12f, 120f, 44f, 16f, 16f, paint)
        paint.color = Color.parseColor("#00151F")
        paint.textSize = 20f
        canvas.drawText("GPS", 96f, 28f - (paint.ascent() + paint.descent()) / 2f, paint)
        bmp.density = 320
        style.addImage(key, bmp, false)
        return key
    }

    private fun renderSurfaceGps() {
        // Ensure sources & layers exist (idempotent).
        for (sid in listOf("uwis-surface-gps", "uwis-surface-gps-tracks")) {
            if (style.getSource(sid) == null) {
                style.addSource(GeoJsonSource(sid, FeatureCollection.fromFeatures(arrayOf<Feature>())))
            }
        }
        var positionBasesChanged = false
        if (addSurfaceGpsLayer(this, surfaceGpsTrackLyrId, MapControllerRenderSurfaceGpsClosure("uwis-surface-gps-tracks"))) positionBasesChanged = true
        if (addSurfaceGpsLayer(this, surfaceGpsLyrId, MapControllerRenderSurfaceGpsClosure2("uwis-surface-gps"))) positionBasesChanged = true
        if (addSurfaceGpsLayer(this, surfaceGpsLabelLyrId, MapControllerRenderSurfaceGpsClosure3("uwis-surface-gps"))) positionBasesChanged = true

        // Build dot points + tracks from the surface GPS state.
        val ptFeatures = mutableListOf<Feature>()
        val trFeatures = mutableListOf<Feature>()
        for ((id, q) in surfaceGps.divers) {
            val color = colorForDiver(id)
            val cur = q.current
            if (cur != null) {
                val alias = DiverDirectory.getAlias(id)
                val gpsImage = ensureSurfaceGpsImage(id, color)
                val surfaceDepth = "Surface"
                ensureDepthImage(surfaceDepth, alias)
                ptFeatures += Feature.fromGeometry(Point.fromLngLat(cur.lon, cur.lat)).apply {
                    addNumberProperty("diver_id", id)
                    addStringProperty("color", color)
                    addStringProperty("gps_icon", gpsImage)
                    addStringProperty("depth_key", depthImageKey(surfaceDepth, alias))
                }
            }
            for (seg in q.segments) {
                if (seg.size < 2) continue
                val coords = seg.map { Point.fromLngLat(it.lon, it.lat) }
                trFeatures += Feature.fromGeometry(LineString.fromLngLats(coords)).apply {
                    addNumberProperty("diver_id", id)
                    addStringProperty("color", color)
                }
            }
        }
        style.getSourceAs<GeoJsonSource>("uwis-surface-gps")?.setGeoJson(FeatureCollection.fromFeatures(ptFeatures.toTypedArray()))
        style.getSourceAs<GeoJsonSource>("uwis-surface-gps-tracks")?.setGeoJson(FeatureCollection.fromFeatures(trFeatures.toTypedArray()))

        if (positionBasesChanged) {
            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }

    private fun addSurfaceGpsLayer(controller: MapController, id: String, make: () -> Layer): Boolean {
        if (controller.style.getLayer(id) != null) return false
        controller.addOrPlaceAboveAnchor(controller.style, make(), controller.anchorLayerId)
        return true
    }

    private fun ensureDiverTracksSourceAndLayer() {
        if (style.getSource("uwis-diver-tracks") == null) {
            style.addSource(GeoJsonSource("uwis-diver-tracks", FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        // Soft halo under the core
        if (style.getLayer("uwis-diver-tracks-halo") == null) {
            addOrPlaceAboveAnchor(style, LineLayer("uwis-diver-tracks-halo", "uwis-diver-tracks").withProperties(
                PropertyFactory.lineWidth(5f),
                PropertyFactory.lineOpacity(0.65f),
                PropertyFactory.lineColor("#FFFFFF"),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
            ), anchorLayerId)
        }
        // Core line
        if (style.getLayer("uwis-diver-tracks-lyr") == null) {
            addOrPlaceAboveAnchor(style, LineLayer("uwis-diver-tracks-lyr", "uwis-diver-tracks").withProperties(
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineOpacity(0.95f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
            ), anchorLayerId)
        }
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    private fun colorForDiverArgb(diverId: Int): Int = Color.parseColor(colorForDiver(diverId))

    private fun ensureStaticMarkSourcesAndLayers() {
        // Source
        if (style.getSource(staticMarksSourceId) == null) {
            style.addSource(GeoJsonSource(staticMarksSourceId, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        // Icon image
        if (style.getImage("uwis-icon-static-square") == null) {
            style.addImage("uwis-icon-static-square", makeSquareIcon(appCtx))
        }
        // Icon layer (plain)
        if (style.getLayer(staticIconLyrId) == null) {
            addOrPlaceAboveAnchor(style, SymbolLayer(staticIconLyrId, staticMarksSourceId).withProperties(
                PropertyFactory.iconImage("uwis-icon-static-square"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center")
            ), anchorLayerId)
        }
        // Label layer: per-feature bitmap keyed by label_key.
        if (style.getLayer(staticLabelLyrId) == null) {
            addOrPlaceAboveAnchor(style, SymbolLayer(staticLabelLyrId, staticMarksSourceId).withProperties(
                PropertyFactory.iconImage(Expression.get("label_key")),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("left"),
                PropertyFactory.iconOffset(arrayOf(8f, 0f))
            ), anchorLayerId)
        }
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    private fun ensureDynamicMarkSourcesAndLayers() {
        // Source
        if (style.getSource(dynamicMarksSourceId) == null) {
            style.addSource(GeoJsonSource(dynamicMarksSourceId, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        // Icon image
        if (style.getImage("uwis-icon-dyn-dot") == null) {
            style.addImage("uwis-icon-dyn-dot", makeDotIcon(appCtx))
        }
        // Icon layer
        if (style.getLayer(dynIconLyrId) == null) {
            addOrPlaceAboveAnchor(style, SymbolLayer(dynIconLyrId, dynamicMarksSourceId).withProperties(
                PropertyFactory.iconImage("uwis-icon-dyn-dot"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center")
            ), anchorLayerId)
        }
        // Label layer: per-feature bitmap keyed by label_key
        if (style.getLayer(dynLabelLyrId) == null) {
            addOrPlaceAboveAnchor(style, SymbolLayer(dynLabelLyrId, dynamicMarksSourceId).withProperties(
                PropertyFactory.iconImage(Expression.get("label_key")),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("left"),
                PropertyFactory.iconOffset(arrayOf(8f, 0f))
            ), anchorLayerId)
        }
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return r * c
    }

    /** Clear all surface GPS tracks and diver tracks. */
    fun clearAllTracks() {
        surfaceGps.clearTracks()
        renderSurfaceGps()
        trackPoints.clear()
        // Clear diver tracks source
        style.getSourceAs<GeoJsonSource>("uwis-diver-tracks")?.setGeoJson(FeatureCollection.fromFeatures(arrayOf<Feature>()))
        try { map.triggerRepaint() } catch (_: Throwable) {}
    }
}
