package com.example.uwisviewer.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.wire.PacketRouter
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class MapController : PacketRouter.DiverPositionListener {
    private lateinit var appCtx: Context
    private lateinit var map: MapLibreMap
    private lateinit var style: Style
    private val ui = Handler(Looper.getMainLooper())

    private val diverFeatures = LinkedHashMap<Int, Feature>()
    private val userFeatures = LinkedHashMap<Int, Feature>()

    private fun ensureUserLocationLayers() {
        if (style.getSource("uwis-user-loc-src") == null) {
            style.addSource(
                GeoJsonSource("uwis-user-loc-src", FeatureCollection.fromFeatures(emptyArray()))
            )
        }

        if (style.getLayer("uwis-user-loc-stroke") == null) {
            val stroke = CircleLayer("uwis-user-loc-stroke", "uwis-user-loc-src")
                .withProperties(
                    PropertyFactory.circleColor("#FFFFFF"),
                    PropertyFactory.circleOpacity(1f),
                    PropertyFactory.circleRadius(6.5f),
                    PropertyFactory.circlePitchAlignment("map"),
                    PropertyFactory.circleStrokeWidth(0f)
                )
            addOrPlaceAboveAnchor(style, stroke, "uwis-custom-anchor-lyr")
        }
        if (style.getLayer("uwis-user-loc-fill") == null) {
            val fill = CircleLayer("uwis-user-loc-fill", "uwis-user-loc-src")
                .withProperties(
                    PropertyFactory.circleColor("#2A78FF"),
                    PropertyFactory.circleOpacity(1f),
                    PropertyFactory.circleRadius(4.5f),
                    PropertyFactory.circlePitchAlignment("map"),
                    PropertyFactory.circleStrokeWidth(0f)
                )
            addOrPlaceAboveAnchor(style, fill, "uwis-custom-anchor-lyr")
        }
        // keep the UWIS layers in order
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    fun setUserLocationVisible(visible: Boolean) {
        ui.post {
            ensureUserLocationLayers()
            val vis = if (visible) org.maplibre.android.style.layers.Property.VISIBLE
            else org.maplibre.android.style.layers.Property.NONE

            style.getLayer("uwis-user-loc-stroke")
                ?.setProperties(PropertyFactory.visibility(vis))
            style.getLayer("uwis-user-loc-fill")
                ?.setProperties(PropertyFactory.visibility(vis))

            runCatching { map.triggerRepaint() }
        }
    }

    fun updateUserLocation(lon: Double, lat: Double) {
        ui.post {
            ensureUserLocationLayers()
            style.getSourceAs<GeoJsonSource>("uwis-user-loc-src")?.let { src ->
                val pt = Point.fromLngLat(lon, lat)
                src.setGeoJson(FeatureCollection.fromFeatures(arrayOf(Feature.fromGeometry(pt))))
                runCatching { map.triggerRepaint() }
            }
        }
    }
    // Track active alerts per diver
    internal val alertsByDiver: MutableMap<Int, MutableMap<Int, ActiveAlert>> = LinkedHashMap()

    // Update GeoJSON with the top alert per diver + add stroke_color property
    private fun updateAlertSource() {
        val now = System.currentTimeMillis()

        // 1) purge expired entries
        val emptyDivers = ArrayList<Int>()
        for ((diverId, inner) in alertsByDiver) {
            inner.values.removeAll { now >= it.expiresAtMs }
            if (inner.isEmpty()) emptyDivers.add(diverId)
        }
        for (id in emptyDivers) alertsByDiver.remove(id)

        // 2) build features
        val features = ArrayList<Feature>()
        for ((diverId, diverAlerts) in alertsByDiver) {
            val f = diverFeatures[diverId] ?: continue
            val geom = f.geometry() as? Point ?: continue

            // pick the top alert for this diver
            val top = diverAlerts.values.minWithOrNull(
                compareBy<ActiveAlert> { it.priority }.thenByDescending { it.expiresAtMs }
            ) ?: continue

            val feat = Feature.fromGeometry(geom)
            feat.addNumberProperty("diver_id", diverId)
            val rgb = top.color and 0x00FFFFFF
            val hex = "#%06X".format(rgb) // MapLibre-friendly "#RRGGBB"
            feat.addStringProperty("stroke_color", hex)
            feat.addNumberProperty("priority", top.priority)
            feat.addNumberProperty("expires_at", top.expiresAtMs)
            features.add(feat)
        }

        val src = style.getSourceAs<GeoJsonSource>("uwis-divers-alert") ?: return
        if (features.isEmpty()) {
            src.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
            stopBlinkIfIdle()
        } else {
            src.setGeoJson(FeatureCollection.fromFeatures(features.toTypedArray()))
            startBlinkIfNeeded()
        }
    }


    /** Drives the alert blinking while alerts are active. */
    private val blinkHandler = Handler(Looper.getMainLooper())
    private val blinkRunnable = object : Runnable {
        override fun run() {
            // schedule the next tick first; updateAlertSource cancels it once no alerts remain
            blinkHandler.postDelayed(this, 500L)
            updateAlertSource()
        }
    }

    private fun startBlinkIfNeeded() {
        if (alertsByDiver.isEmpty()) return
        if (blinkHandler.hasCallbacks(blinkRunnable)) return
        blinkHandler.post(blinkRunnable)
    }

    private fun stopBlinkIfIdle() {
        if (alertsByDiver.isEmpty()) {
            blinkHandler.removeCallbacks(blinkRunnable)
        }
    }

    private fun ensureUserMarkLayers() {
        // source starts empty
        if (style.getSource("uwis-user-marks") == null) {
            style.addSource(GeoJsonSource("uwis-user-marks", FeatureCollection.fromFeatures(emptyArray())))
        }

        if (style.getImage("uwis-user-dot") == null) {
            style.addImage("uwis-user-dot", makeUserDotIcon(appCtx))
        }

        if (style.getLayer("uwis-user-icon") == null) {
            val sym = SymbolLayer("uwis-user-icon", "uwis-user-marks").withProperties(
                PropertyFactory.iconImage("uwis-user-dot"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center")  // ensures dot centers on coord
            )
            addOrPlaceAboveAnchor(style, sym, "uwis-custom-anchor-lyr")
        }

        if (style.getLayer("uwis-user-label") == null) {
            val label = SymbolLayer("uwis-user-label", "uwis-user-marks").withProperties(
                PropertyFactory.iconImage(Expression.get("label_key")),
                PropertyFactory.iconSize(1f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("left"),
                PropertyFactory.iconOffset(arrayOf(8f, 0f))  // label shifted to right
            )
            addOrPlaceAboveAnchor(style, label, "uwis-custom-anchor-lyr")
        }
        // keep layer order stable
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    private fun makeUserDotIcon(
        context: Context,
        diameterDp: Float = 8f
    ): Bitmap {
        val dm = context.resources.displayMetrics
        val radius = diameterDp * dm.density / 2f
        val size = (radius * 2).toInt().coerceAtLeast(6)

        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val black = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = android.graphics.Color.BLACK
            strokeWidth = (dm.density * 1.5f).coerceAtLeast(1f)
        }

        canvas.drawCircle(radius, radius, radius - black.strokeWidth / 2, black)
        return bmp
    }

    /** Register the bubble key for local user marks and return that key. */
    private fun userLabelKey(alias: String?, depthM: Double?): String =
        ensureMarkLabelImage(/*isStatic=*/ false, alias, depthM)

    /** Rebuild user marks GeoJSON from the store and apply to MapLibre. */
    fun refreshUserMarksFromStore() {
        ui.post { refreshUserMarksOnMap() }
    }

    private fun refreshUserMarksOnMap() {
        ensureUserMarkLayers()
        userFeatures.clear()

        for (m in UserMarksStore.all()) {
            val labelKey = userLabelKey(m.alias, m.depthM)
            val feature = Feature.fromGeometry(Point.fromLngLat(m.lon, m.lat)).apply {
                addNumberProperty("user_id", m.id)
                addStringProperty("label_key", labelKey)
            }
            userFeatures[m.id] = feature
        }

        style.getSourceAs<GeoJsonSource>("uwis-user-marks")
            ?.setGeoJson(FeatureCollection.fromFeatures(userFeatures.values.toTypedArray()))

        // Force a repaint so the symbol layers update
        runCatching { map.triggerRepaint() }
    }

    /** Optional single-mark updates. */
    fun updateUserMarkOnMap(m: UserMark) {
        ui.post {
            ensureUserMarkLayers()
            val labelKey = userLabelKey(m.alias, m.depthM)
            val feature = Feature.fromGeometry(Point.fromLngLat(m.lon, m.lat)).apply {
                addNumberProperty("user_id", m.id)
                addStringProperty("label_key", labelKey)
            }
            userFeatures[m.id] = feature
            style.getSourceAs<GeoJsonSource>("uwis-user-marks")
                ?.setGeoJson(FeatureCollection.fromFeatures(userFeatures.values.toTypedArray()))
            runCatching { map.triggerRepaint() }
        }
    }


    fun removeUserMarkFromMap(id: Int) {
        ui.post {
            userFeatures.remove(id)
            style.getSourceAs<GeoJsonSource>("uwis-user-marks")
                ?.setGeoJson(FeatureCollection.fromFeatures(userFeatures.values.toTypedArray()))
            runCatching { map.triggerRepaint() }
        }
    }

    private val staticMarksById = LinkedHashMap<Int, Feature>()

    /** Set/replace all static marks and push to source. */
    fun setStaticMarks(marks: List<StaticMark>) {
        ui.post {
            Log.d("UWIS/MC", "setStaticMarks count=${marks.size}")
            ensureStaticMarkSourcesAndLayers()

            val src = style.getSourceAs<GeoJsonSource>("uwis-static-marks") ?: return@post
            staticMarksById.clear()

            for (m in marks) {
                val labelKey = ensureMarkLabelImage(
                    isStatic = true,
                    alias = m.alias,
                    depthMeters = m.depthMeters
                )

                val f = Feature.fromGeometry(Point.fromLngLat(m.lon, m.lat))
                f.addStringProperty("label_key", labelKey)
                staticMarksById[m.id] = f
            }

            src.setGeoJson(FeatureCollection.fromFeatures(staticMarksById.values.toTypedArray()))
            runCatching { map.triggerRepaint() }
            updateStatus()
        }
    }
}
