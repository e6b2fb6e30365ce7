package com.example.uwisviewer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.wire.PacketRouter
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Drives MapLibre layers and sources for diver, buoy, mark and alert visuals.
 * Overlays are placed above the uwis-custom-anchor-lyr anchor.
 */
class MapController(
) : PacketRouter.DiverPositionListener {

    companion object {
        private const val IMG_DYNAMIC_DOT  = "uwis-icon-dyn-dot"
        private const val IMG_STATIC_SQUARE = "uwis-icon-static-square"

        private const val TAG = "MapController"

        // NE layer ids
        private const val OFFLINE_BG_LYR       = "offline-bg"
        private const val OFFLINE_COAST_SRC    = "offline-ne-coast"
        private const val OFFLINE_COAST_LYR    = "offline-ne-coast-lyr"
        private const val OFFLINE_ADMIN_SRC    = "offline-ne-admin"
        private const val OFFLINE_ADMIN_LYR    = "offline-ne-admin-lyr"

        const val OVERLAYS_ANCHOR_ID         = "uwis-custom-anchor-lyr"
        private const val CUSTOM_ANCHOR_LYR    = "uwis-custom-anchor-lyr"
        private const val BASEMAPS_ANCHOR_LYR  = "uwis-basemap-anchor-lyr"

        // User marks
        private const val LYR_USER_ICON   = "uwis-user-icon"
        private const val LYR_USER_LABEL  = "uwis-user-label"
        private const val SRC_USER_MARKS  = "uwis-user-marks"

        // Static and dynamic marks
        private const val LYR_STATIC_LABEL   = "uwis-static-label"
        private const val LYR_STATIC_ICON    = "uwis-static-icon"
        private const val LYR_DYNAMIC_LABEL  = "uwis-dyn-label"
        private const val LYR_DYNAMIC_ICON   = "uwis-dyn-icon"
        private const val SRC_STATIC_MARKS   = "uwis-static-marks"
        private const val SRC_DYNAMIC_MARKS  = "uwis-dynamic-marks"

        // Divers (position markers)
        private const val LYR_DIVERS_CIRCLES  = "uwis-divers-circles"
        private const val LYR_DIVERS_NUM = "uwis-divers-num"
        private const val LYR_DIVERS_DEPTH = "uwis-divers-depth"
        private const val SRC_DIVERS          = "uwis-divers"

        private const val LYR_DIVER_TRACKS_HALO = "uwis-diver-tracks-halo"
        private const val LYR_DIVER_TRACKS      = "uwis-diver-tracks-lyr"
        private const val SRC_DIVER_TRACKS      = "uwis-diver-tracks"

        private const val IMG_BUOY_PREFIX = "uwis-buoy-"
        private const val IMG_NUM_PREFIX  = "uwis-num-"       // diver number
        private const val IMG_DEPTH_PREFIX  = "uwis-depth-"       // diver depth
        private const val SRC_BUOYS       = "uwis-buoys"
        private const val LYR_BUOYS_CIRCLES = "uwis-buoys-circles"
        private const val LYR_BUOYS_LABELS  = "uwis-buoys-labels"

        private const val SRC_EDIT_BUOY = "uwis-edit-buoy"
        private const val LYR_EDIT_BUOY_LABEL = "uwis-edit-buoy-label"
        private const val IMG_EDIT_BUOY_PREFIX = "uwis-edit-buoy-"

        private const val SRC_BUOY_LINKS = "uwis-buoy-links"
        private const val LYR_BUOY_LINKS  = "uwis-buoy-links-lyr"

        private const val SRC_DIVERS_ALERT        = "uwis-divers-alert"
        private const val LYR_DIVERS_ALERT    = "uwis-divers-alert-lyr"

        private const val SRC_USER_LOC    = "uwis-user-loc-src"
        private const val LYR_USER_LOC_FILL   = "uwis-user-loc-fill"
        private const val LYR_USER_LOC_STROKE = "uwis-user-loc-stroke"

        // simple brand color (yellow)
        private const val BRAND_YELLOW = "#FFD200"

        private val CANDIDATE_COAST = arrayOf(
            "offline/ne_coastline.json"

        )
        private val CANDIDATE_ADMIN = arrayOf(
            "offline/ne_countries.json"
        )

        private const val IMG_USER_DOT        = "uwis-user-dot"
        private const val SUPPRESS_AUTOFIT_MS = 5000L

    }

    private val ui = Handler(Looper.getMainLooper())
    private val alarmSetupIds = LinkedHashSet<Int>()
    private var appCtx: Context? = null
    private lateinit var style: Style
    private var map: MapLibreMap? = null
    private lateinit var diverInfoOverlay: DiverInfoOverlay

    var suppressInitialWorldView = false
    private var allowNextAutoFit = false
    private var lastUserGestureAt = 0L
    private var buoyVisibleBroadcastSent = false
    private var didAutoFitOnce = false
    private var marksRxRegistered = false

    private var statusView: TextView? = null
    private var userMarkUi: UserMarkUi? = null

    var measurementActive: Boolean = false

    private val marksChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshUserMarksFromStore()
        }
    }

    // === PULSE STATE (serialize bursts, enforce cooldown) ===
    private val PULSE_DURATION_MS = 350L
    private val PULSE_MIN_GAP_MS = 120L
    private var pulseView: View? = null
    private var pendingPulses = 0
    private var pulsing = false
    private var lastPulseAt = 0L

    private val trackPoints = LinkedHashMap<Int, MutableList<Point>>()
    private val surfaceGps = SurfaceGpsTrail()
    private var MAX_POINTS_PER_TRACK = 500

    // Draw a new point only if we moved at least this far (0.1 m)
    private var MIN_POINT_GAP_METERS = 0.1
    private var autoCenterAllowed = true
    private var didSetInitialView = false

    private var autoFitEnabled = true
    internal var editBuoyPickActive = false
    private var editBuoyMapClickListener: MapLibreMap.OnMapClickListener? = null
    internal var editBuoyCandidateCallback: ((Double, Double) -> Unit)? = null
    private var editBuoyFeature: Feature? = null           // current dot feature
    private var editBuoyLonLat: Pair<Double, Double>? = null
    private var editBuoyTag: String? = null
    private var editBuoyFixed: Boolean = false

    internal val alertsByDiver = mutableMapOf<Int, MutableMap<Int, ActiveAlert>>()
    // alarmId → set of diverIds involved (used by endAlertForAlarm to remove immediately)
    private val alarmIdToDivers = mutableMapOf<Int, MutableSet<Int>>()

    private var blinkOn = false
    private val blinkHandler = Handler(Looper.getMainLooper())
    private val BLINK_INTERVAL_MS = 400L

    // Toggles the alert halo between bright and hidden, re-posting while alerts remain
    private val blinkRunnable = object : Runnable {
        override fun run() {
            blinkOn = !blinkOn
            val layer = style.getLayer(LYR_DIVERS_ALERT) as? CircleLayer
            val src = style.getSourceAs<GeoJsonSource>(SRC_DIVERS_ALERT)
            if (layer != null && src != null) {
                layer.setProperties(
                    PropertyFactory.circleStrokeWidth(if (blinkOn) 6.0f else 2.0f),
                    PropertyFactory.circleOpacity(if (blinkOn) 1.0f else 0.0f),
                    PropertyFactory.circleStrokeColor(Expression.toColor(Expression.get("stroke_color")))
                )
            }
            updateAlertSource()
            stopBlinkIfIdle()
            if (alertsByDiver.isNotEmpty()) {
                blinkHandler.postDelayed(this, BLINK_INTERVAL_MS)
            }
        }
    }

    private val lastGood = mutableMapOf<String, Pair<Double, Double>>()

    // Buoy rendering state
    private val buoyFeatures = LinkedHashMap<String, Feature>()

    // All static marks currently rendered
    private val staticMarksById = LinkedHashMap<Int, Feature>()

    private val dynamicMarksById = LinkedHashMap<Int, Feature>()

    private val diverFeatures = LinkedHashMap<Int, Feature>()
    private val userFeatures = LinkedHashMap<Int, Feature>()

    // --- Diver Details ---
    private val diverDetails = DiverDetailsState()

    private val lastGoodDiver = mutableMapOf<Int, Pair<Double, Double>>()
    private val lastGoodDiverDepth = mutableMapOf<Int, Double>()

    private val DIVER_PALETTE = listOf(
        "#88CCEE", // sky blue
        "#44AA99", // teal-green
        "#117733", // dark green
        "#332288", // indigo
        "#DDCC77", // sand/tan (not gold)
        "#CC6677", // rose/salmon
        "#AA4499", // magenta/violet
        "#999933", // olive
        "#882255"  // wine/burgundy
    )

    private val alarmPriority = mutableMapOf<Int, Int>() // key: alarmId → priority 0..9

    private fun safeRemoveLayer(targetStyle: Style, id: String) {
        if (isProtectedAnchor(id)) return
        runCatching { targetStyle.removeLayer(id) }
            .onFailure { Log.w(TAG, "safeRemoveLayer($id) failed", it) }
    }

    private fun safeRemoveLayer(targetStyle: Style, layer: Layer) {
        safeRemoveLayer(targetStyle, layer.id)
    }

    private fun addOrPlaceAboveAnchor(targetStyle: Style, newLayer: Layer, anchorId: String = OVERLAYS_ANCHOR_ID) {
        LayerOrchestrator.addOrPlaceAbove(targetStyle, newLayer, anchorId, Handler(Looper.getMainLooper()))
    }

    private fun normalizeUwisOverlayOrder(targetStyle: Style) {
        LayerOrchestrator.normalize(targetStyle)
    }

    /** Public entry point to re-normalize the overlay order of the given style. */
    fun normalizeMapStack(style: Style) = normalizeUwisOverlayOrder(style)

    fun attachPulseView(v: View) {
        pulseView = v
    }

    fun markInitialViewSet() {
        didSetInitialView = true
    }

    private fun requestPulse() {
        val now = System.currentTimeMillis()
        // Always accept requests; coalesce later
        pendingPulses += 1

        // If view is idle and we're outside the cooldown window, play now
        if (!pulsing && (now - lastPulseAt) >= 12L /* frame */) {
            playNextPulse()
        }
    }

    private fun playNextPulse() {
        val pv = pulseView ?: run {
            pendingPulses = 0
            pulsing = false
            return
        }

        if (pendingPulses <= 0) {
            pulsing = false
            return
        }

        pulsing = true
        pendingPulses -= 1

        // Visual pulse
        pv.animate().cancel()
        pv.alpha = 1f
        pv.scaleX = 1f
        pv.scaleY = 1f

        pv.animate()
            .scaleX(1.6f)
            .scaleY(1.6f)
            .alpha(0f)
            .setDuration(PULSE_DURATION_MS)
            .withEndAction {
                // Mark end time (enforces min gap to next pulse)
                lastPulseAt = System.currentTimeMillis()

                // If more requests came in during the pulse, schedule the next one after the cooldown
                pv.postDelayed({
                    if (pendingPulses > 0) {
                        playNextPulse()
                    } else {
                        pulsing = false
                    }
                }, PULSE_MIN_GAP_MS)
            }
            .start()
    }

    override fun onAlarmSetup(info: com.example.uwisviewer.wire.PacketRouter.AlarmSetup) {
        // Record priority if provided
        info.priority?.toInt()?.let { p ->
            alarmPriority[info.alarmId] = p
        }

        alarmPriority[info.alarmId] = (info.priority ?: 5).coerceIn(0, 9)

        // mark that an alarm has been created
        alarmSetupIds.add(info.alarmId)
        updateStatus()
    }

    fun endAlertForAlarm(alarmId: Int) {
        val divers = alarmIdToDivers.remove(alarmId).orEmpty()
        for (divId in divers) {
            alertsByDiver[divId]?.remove(alarmId)
            if (alertsByDiver[divId]?.isEmpty() == true) alertsByDiver.remove(divId)
        }
        updateAlertSource()
        stopBlinkIfIdle()
    }

    override fun onAlarmSent(msg: PacketRouter.AlarmSentMsg) { ui.post {

        val now = System.currentTimeMillis()
        val priority = alarmPriority[msg.alarmId]?.coerceIn(0, 9) ?: 5
        val expires = now + 60_000L  // 1 minute expiry

        // Decode recipient bitmap into diver IDs (bit 0 = diver 1, bit 1 = diver 2, ...)
        val recipients = buildList {
            msg.recipientMask.forEachIndexed { byteIndex, byteVal ->
                val bits = byteVal.toInt() and 0xFF
                for (bit in 0..7) {
                    if ((bits shr bit) and 1 == 1) {
                        val diverId = byteIndex * 8 + bit + 1
                        add(diverId)
                    }
                }
            }
        }

        // Track by alarm for end/expiry/sweeping
        alarmIdToDivers.getOrPut(msg.alarmId) { mutableSetOf() }.addAll(recipients)

        // Insert/replace alerts per diver
        recipients.forEach { diverId ->
            val alert = ActiveAlert(
                alarmId   = msg.alarmId,
                diverId   = diverId,
                color     = AlertTheme.colorForPriority(priority),
                expiresAtMs = expires,
                priority  = priority
            )
            val perDiver = alertsByDiver.getOrPut(diverId) { mutableMapOf() }
            // Replace an existing alert for the same alarmId only if the new one has a lower priority value or a later expiry
            val existing = perDiver[msg.alarmId]
            if (existing == null || priority < existing.priority || existing.expiresAtMs < alert.expiresAtMs) {
                perDiver[msg.alarmId] = alert
            }
        }

        // Ensure layer exists & refresh source
        ensureAlertLayer()

        updateAlertSource()
        startBlinkIfNeeded()
    }}

    private fun ensureAlertLayer() {
        // Alert halo source
        if (style.getSource(SRC_DIVERS_ALERT) == null) {
            style.addSource(GeoJsonSource(SRC_DIVERS_ALERT, FeatureCollection.fromFeatures(emptyArray())))
        }

        // Halo ring layer (transparent fill, stroke only)
        if (style.getLayer(LYR_DIVERS_ALERT) == null) {
            val halo = CircleLayer(LYR_DIVERS_ALERT, SRC_DIVERS_ALERT).withProperties(
                PropertyFactory.circleRadius(11.5f),
                PropertyFactory.circleColor(Expression.rgba(0, 0, 0, 0.0)), // transparent fill
                PropertyFactory.circleOpacity(1.0f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
                PropertyFactory.circleStrokeWidth(2.0f)
            )
            addOrPlaceAboveAnchor(style, halo, OVERLAYS_ANCHOR_ID)
            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }

}
