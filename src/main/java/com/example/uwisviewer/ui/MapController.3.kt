package com.example.uwisviewer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.wire.PacketRouter
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class MapController : PacketRouter.DiverPositionListener {

    private lateinit var map: MapLibreMap
    private lateinit var style: Style
    private lateinit var statusView: TextView
    private val ui = Handler(Looper.getMainLooper())

    private var lastUserGestureAt = 0L
    private var userMarkUi: UserMarkUi? = null

    private lateinit var appCtx: Context

    private var didAutoFitOnce = false
    private var autoCenterAllowed: Boolean = true
    private val dynamicMarksById = LinkedHashMap<Int, Feature>()
    private val staticMarksById = LinkedHashMap<Int, Feature>()
    private var didSetInitialView = false
    private var suppressInitialWorldView = false
    private var diverInfoOverlay: DiverInfoOverlay? = null
    private val diverDetails: DiverDetailsState = DiverDetailsState()
    private var marksRxRegistered = false
    private val marksChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            refreshUserMarksFromStore()
        }
    }

    internal var editBuoyPickActive: Boolean = false

    fun upsertDynamicMark(id: Int, lon: Double, lat: Double, alias: String?, depthMeters: Double?) {
        ui.post {
            ensureDynamicMarkSourcesAndLayers()
            val src = style.getSourceAs<GeoJsonSource>("uwis-dynamic-marks") ?: return@post
            val labelKey = ensureMarkLabelImage(false, alias, depthMeters)
            val feature = Feature.fromGeometry(Point.fromLngLat(lon, lat))
            feature.addStringProperty("label_key", labelKey)
            dynamicMarksById[id] = feature
            src.setGeoJson(FeatureCollection.fromFeatures(dynamicMarksById.values.toTypedArray()))
            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
                // repaint is best effort
            }
            updateStatus()
        }
    }

    fun upsertStaticMark(id: Int, lon: Double, lat: Double, alias: String?, depthMeters: Double?) {
        ui.post {
            ensureStaticMarkSourcesAndLayers()
            val src = style.getSourceAs<GeoJsonSource>("uwis-static-marks") ?: return@post
            val labelKey = ensureMarkLabelImage(true, alias, depthMeters)
            val feature = Feature.fromGeometry(Point.fromLngLat(lon, lat))
            feature.addStringProperty("label_key", labelKey)
            staticMarksById[id] = feature
            src.setGeoJson(FeatureCollection.fromFeatures(staticMarksById.values.toTypedArray()))
            updateStatus()
            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
                // repaint is best effort
            }
        }
    }

    private fun attachDiverInfoOverlay() {
        if (!::map.isInitialized) return
        val activity = userMarkUi?.activity as? androidx.fragment.app.FragmentActivity ?: return
        diverInfoOverlay?.dispose()
        diverInfoOverlay = DiverInfoOverlay(
            activity = activity,
            map = map,
            details = diverDetails,
            canShowOverlay = { measurementActive || editBuoyPickActive },
            getDiverAlias = MapControllerAttachDiverInfoOverlayClosure2(this),
            getBuoyAlias = MapControllerAttachDiverInfoOverlayClosure3(activity, this)
        )
    }

    fun setUserMarkUi(
        activity: android.app.Activity,
        onSave: (UserMark) -> Unit,
        onDelete: (Int) -> Unit
    ) {
        userMarkUi = UserMarkUi(activity, onSave, onDelete)
        attachDiverInfoOverlay()
    }

    fun init(
        style: Style,
        map: MapLibreMap,
        status: TextView,
        appContext: Context
    ) {
        this.style = style
        this.map = map
        this.statusView = status
        this.appCtx = appContext

        attachDiverInfoOverlay()

        // Reset init guards
        this.didAutoFitOnce = false
        this.didSetInitialView = false

        // Base layers & minimal sources
        ensureFallbackBasemap()
        setupBuoyLayers()
        ensureBuoyLinkLayer()
        ensureEditBuoySourceAndLayer()
        ensureDiverSourceAndLayer()
        ensureDiverTracksSourceAndLayer()
        renderSurfaceGps()
        (style.getSourceAs<GeoJsonSource>("uwis-buoys"))
            ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        (style.getSourceAs<GeoJsonSource>("uwis-edit-buoy"))
            ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        (style.getSourceAs<GeoJsonSource>("uwis-divers"))
            ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        (style.getSourceAs<GeoJsonSource>("uwis-buoy-links"))
            ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))

        // Track user gestures
        map.addOnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                lastUserGestureAt = System.currentTimeMillis()
                autoCenterAllowed = false
            }
        }

        // Initial world view (unless suppressed)
        ui.post {
            if (!suppressInitialWorldView) ensureInitialWorldView()
        }

        // Register wire callbacks
        PacketRouter.addListener(this)

        // Marks
        ensureStaticMarkSourcesAndLayers()
        ensureDynamicMarkSourcesAndLayers()
        style.getSourceAs<GeoJsonSource>("uwis-static-marks")
            ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        style.getSourceAs<GeoJsonSource>("uwis-dynamic-marks")
            ?.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
        updateStatus()

        // --- User markers (LUOKAN sisällä!) ---
        ensureUserMarkLayers()
        UserMarksStore.load(appCtx)
        refreshUserMarksOnMap()

        if (!marksRxRegistered) {
            ContextCompat.registerReceiver(
                appCtx,
                marksChangedReceiver,
                IntentFilter("com.example.uwisviewer.ACTION_USER_MARKS_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            marksRxRegistered = true
        }

        LayerOrchestrator.requestNormalizeUwis(style)

        // Long-press to add/edit mark
        map.addOnMapLongClickListener(object : MapLibreMap.OnMapLongClickListener {
            override fun onMapLongClick(point: LatLng): Boolean {
                if (measurementActive) return true

                Toast.makeText(
                    appCtx,
                    "Long press @ ${point.latitude}, ${point.longitude}",
                    Toast.LENGTH_SHORT
                ).show()

                val ui = userMarkUi
                val activity = ui?.activity
                if (activity == null) {
                    Log.w("MapController", "userMarkUi/activity puuttuu – kutsu setUserMarkUi(..) MainActivityssä")
                    return true
                }

                // Etsi mahdollinen olemassa oleva merkki klikattukohdasta
                val screen = map.projection.toScreenLocation(point)
                val hits = map.queryRenderedFeatures(
                    PointF(screen.x, screen.y),
                    "uwis-user-icon",
                    "uwis-user-label"
                )
                val targetId = hits.firstOrNull()?.getNumberProperty("user_id")?.toInt()

                // Hae olemassa oleva merkki muistista
                val existing: UserMark? = targetId?.let { UserMarksStore.get(it) }

                // Lomake
                val dialogView = LayoutInflater.from(activity)
                    .inflate(com.example.uwisviewer.R.layout.dialog_user_mark, null, false)

                val edtLon = dialogView.findViewById<EditText>(com.example.uwisviewer.R.id.edtLon)
                val edtLat = dialogView.findViewById<EditText>(com.example.uwisviewer.R.id.edtLat)
                val edtAlias = dialogView.findViewById<EditText>(com.example.uwisviewer.R.id.edtAlias)
                val edtDepth = dialogView.findViewById<EditText>(com.example.uwisviewer.R.id.edtDepth)
                val edtDesc = dialogView.findViewById<EditText>(com.example.uwisviewer.R.id.edtDesc)

                val defaultLat = (existing?.lat ?: point.latitude)
                val defaultLon = (existing?.lon ?: point.longitude)
                edtLon.setText(String.format(Locale.US, "%.7f", defaultLon))
                edtLat.setText(String.format(Locale.US, "%.7f", defaultLat))
                edtAlias.setText(existing?.alias ?: "")
                edtDesc.setText(existing?.description ?: "")
                edtDepth.setText(existing?.depthM?.let { String.format(Locale.US, "%.1f", it) } ?: "")

                fun parseNum(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

                val builder = AlertDialog.Builder(activity)
                    .setTitle(if (existing != null) "Edit marker" else "Add marker")
                    .setView(dialogView)
                    .setPositiveButton("Save", null)
                    .setNegativeButton("Cancel", null)

                val dialog = builder.create()

                // Nappi: Delete (näkyy vain jos editoidaan olemassa oleva)
                if (existing != null) {
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Delete") { _, _ ->
                        val id = existing.id
                        userMarkUi?.onDelete?.invoke(id)
                    }
                }

                dialog.setOnShowListener {
                    // Own Save handler so the dialog stays open on invalid input
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val newLon = parseNum(edtLon.text?.toString().orEmpty())
                        val newLat = parseNum(edtLat.text?.toString().orEmpty())

                        if (newLon == null || newLat == null || !isValidLonLat(newLon, newLat)) {
                            Toast.makeText(activity, "Invalid coordinates", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        val newAlias = edtAlias.text.toString().trim().take(6).ifBlank { null }
                        val newDepth = edtDepth.text.toString().trim()
                            .replace(',', '.')
                            .takeIf { it.isNotBlank() }
                            ?.toDoubleOrNull()
                        val newDesc = edtDesc.text.toString().trim().ifBlank { null }

                        val id = existing?.id ?: UserMarksStore.newId()
                        val mark = UserMark(
                            id = id,
                            lon = newLon,
                            lat = newLat,
                            alias = newAlias,
                            description = newDesc,
                            depthM = newDepth
                        )
                        userMarkUi?.onSave?.invoke(mark)
                        dialog.dismiss()
                    }
                }

                dialog.show()
                return true
            }
        })



        // Layer order / initial normalize
        LayerOrchestrator.ensureAnchors(style)
        LayerOrchestrator.requestNormalize(style)
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    /**
     * Zoom out to a world view once.
     */
    private fun ensureInitialWorldView() {
        if (didSetInitialView) return
        val center = LatLng(20.0, 0.0)
        val zoom = 1.7
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoom))
        didSetInitialView = true
    }

    /**
     * Center camera to current data once.
     */
    fun centerToDataOnce(
        manual: Boolean = false,
        padding: Int = 60,
        singleZoom: Double = 13.0
    ) {
        ui.post { centerToDataOnceNow(manual, singleZoom, padding) }
    }

}
