/*
 * Keeps MapLibre sources, layers and label bitmaps in step with live diver, buoy, alarm and mark
 * data for one map style. Most PacketRouter callbacks and public update methods post to the main
 * looper. There they rebuild in-memory feature maps keyed by id or tag (divers, buoys, marks,
 * tracks, alerts), create any missing source, layer or image, and push the whole map into its
 * GeoJSON source. init must run before any posted update executes, because it binds the lateinit
 * style, map, status view and context, builds the base layers above the custom anchor and adds the
 * listeners that dispose removes; setUserMarkUi may come before or after it. Labels are drawn into
 * Canvas bitmaps registered under keys built from their text, so each feature selects its picture
 * through a key property. The same updates also drive the status line, a pulse animation, a
 * blinking alert halo and a one-time camera fit.
 */
package com.example.uwisviewer.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.example.uwisviewer.R
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.track.ImportedTracksStore
import com.example.uwisviewer.track.TrackLogger
import com.example.uwisviewer.util.ColorUtil
import com.example.uwisviewer.wire.AlarmCenter
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.DiverPositionSource
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.SetupStore
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonOptions
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Drives MapLibre layers and sources for diver, buoy, mark and alert visuals.
 * Overlays are placed above the uwis-custom-anchor-lyr anchor.
 */
class MapController(
) : PacketRouter.DiverPositionListener {

    /**
     * Ids for style images, sources and layers. A source and the layers that read it must use
     * matching ids, and many of these ids are written again as string literals further down.
     * Renaming one therefore means changing both the constant and every literal copy.
     */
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

        /**
         * The only public id, so other classes can place their layers relative to this anchor. It
         * equals CUSTOM_ANCHOR_LYR and LAYER_CUSTOM_ANCHOR, and isProtectedAnchor stops
         * safeRemoveLayer from deleting it.
         */
        const val OVERLAYS_ANCHOR_ID         = "uwis-custom-anchor-lyr"
        private const val CUSTOM_ANCHOR_LYR    = "uwis-custom-anchor-lyr"
        /**
         * Protected from removal by isProtectedAnchor, just like the overlay anchor.
         */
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
        /**
         * The diver-number image name is this prefix plus the id. ensureDiverNumberLayer builds
         * the same name inside a style expression, so the two spellings must stay equal.
         */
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

        /**
         * Asset paths tried in order by readAssetText. The first one that opens and starts with a
         * JSON object is used.
         */
        private val CANDIDATE_COAST = arrayOf(
            "offline/ne_coastline.json"

        )
        private val CANDIDATE_ADMIN = arrayOf(
            "offline/ne_countries.json"
        )

        private const val IMG_USER_DOT        = "uwis-user-dot"
        /**
         * Quiet time after the last recorded gesture or zoom button before mayAutoFit lets an
         * automatic camera fit through.
         */
        private const val SUPPRESS_AUTOFIT_MS = 5000L

        private const val LAYER_OFFCOAST = "offline-ne-coast-lyr"
        private const val LAYER_OFFADMIN = "offline-ne-admin-lyr"
        private const val LAYER_BG = "offline-bg"

        private const val LAYER_CUSTOM_ANCHOR = "uwis-custom-anchor-lyr"
    }

    /**
     * Main-looper handler. Public calls and wire callbacks post here, so most style, source and
     * map work runs on the UI thread in the order it was posted.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Ids of alarms seen in onAlarmSetup. Because it is a set, a repeated setup for the same alarm
     * is counted once in the status line.
     */
    private val alarmSetupIds = LinkedHashSet<Int>()
    private lateinit var appCtx: Context
    private lateinit var style: Style
    private lateinit var map: MapLibreMap
    /**
     * Created by attachDiverInfoOverlay once both the map and a FragmentActivity are known. Each
     * re-attach disposes the previous overlay first.
     */
    private var diverInfoOverlay: DiverInfoOverlay? = null
    // The map listeners init registers; a new init and dispose remove them again
    private var cameraMoveStartedListener: MapLibreMap.OnCameraMoveStartedListener? = null
    private var mapLongClickListener: MapLibreMap.OnMapLongClickListener? = null

    /**
     * Read only when the runnable that init posts actually runs. Setting it right after init, on
     * the same thread, still skips the world-view zoom.
     */
    var suppressInitialWorldView = false
    /**
     * One-shot pass for mayAutoFit, set by allowOneTimeAutoFit. The first check that sees it
     * clears it, and the pass works even when autoFitEnabled is false.
     */
    private var allowNextAutoFit = false
    /**
     * Wall-clock time of the last user camera gesture or zoom-button press. mayAutoFit blocks
     * automatic fits until SUPPRESS_AUTOFIT_MS have passed since then.
     */
    private var lastUserGestureAt = 0L
    /**
     * Latches after the first UWIS_BUOY_VISIBLE broadcast. init does not reset it, so one
     * controller instance sends that broadcast at most once.
     */
    private var buoyVisibleBroadcastSent = false
    /**
     * Reset by init. It is set after the first buoy status that has a drawable buoy asks for
     * centerToDataOnce, so only that first status requests the fit.
     */
    private var didAutoFitOnce = false
    /**
     * Guards the receiver registration in init, so repeated init calls register
     * marksChangedReceiver once.
     */
    private var marksRxRegistered = false

    private lateinit var statusView: TextView
    private var userMarkUi: UserMarkUi? = null

    /**
     * While true, long presses are consumed without opening the mark dialog, and the diver overlay
     * ignores clicks.
     */
    var measurementActive: Boolean = false

    /**
     * Rebuilds every user mark from UserMarksStore when the app's marks-changed broadcast arrives.
     * init registers it as not exported, so only broadcasts from this app reach it.
     */
    private val marksChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshUserMarksFromStore()
        }
    }

    // === PULSE STATE (serialize bursts, enforce cooldown) ===
    private val PULSE_DURATION_MS = 350L
    /**
     * Pause after a pulse ends before the next queued one starts. pulsing stays true through this
     * gap, so requests made during it are picked up by the delayed callback rather than starting a
     * parallel animation.
     */
    private val PULSE_MIN_GAP_MS = 120L
    private var pulseView: View? = null
    /**
     * Count of requested pulses not yet played; each playNextPulse consumes one. Example: three
     * diver updates arriving during a pulse leave the count at 3, giving three more pulses, each
     * 350 ms long and separated by 120 ms.
     */
    private var pendingPulses = 0
    private var pulsing = false
    private var lastPulseAt = 0L

    /**
     * Acoustic track per diver id, oldest point first. Only reliable positions are appended,
     * near-duplicates closer than MIN_POINT_GAP_METERS are skipped, and the length is capped at
     * MAX_POINTS_PER_TRACK.
     */
    private val trackPoints = LinkedHashMap<Int, MutableList<Point>>()
    /**
     * Surface GPS positions and trail segments per diver. renderSurfaceGps draws them and
     * updateStatus counts the divers that have a current position.
     */
    private val surfaceGps = SurfaceGpsTrail()
    /**
     * Cap on points per acoustic track. Example: when a 501st point arrives, the excess is 1 and
     * the oldest point is removed, so the line always shows the newest 500.
     */
    private var MAX_POINTS_PER_TRACK = 500

    // Draw a new point only if we moved at least this far (0.1 m)
    private var MIN_POINT_GAP_METERS = 0.1
    /**
     * Cleared by a user camera gesture in the listener that init adds. Nothing in this class sets
     * it back to true.
     */
    private var autoCenterAllowed = true
    /**
     * Set by ensureInitialWorldView or markInitialViewSet and reset by init, so the world-view
     * zoom runs at most once per init.
     */
    private var didSetInitialView = false

    /**
     * When false, only the one-shot pass or a manual centerToDataOnce can move the camera to the
     * data.
     */
    private var autoFitEnabled = true
    /**
     * While true, the edit-buoy tap listener consumes map taps and moves the edit marker; the
     * diver overlay also ignores clicks.
     */
    internal var editBuoyPickActive = false
    private var editBuoyMapClickListener: MapLibreMap.OnMapClickListener? = null
    internal var editBuoyCandidateCallback: ((Double, Double) -> Unit)? = null
    /**
     * Edit-buoy state: the single feature in its source, its lon/lat, the buoy tag and the fixed
     * flag. moveEditBuoy needs the tag and flag kept here to rebuild the same label key without
     * being passed them again.
     */
    private var editBuoyFeature: Feature? = null           // current dot feature
    private var editBuoyLonLat: Pair<Double, Double>? = null
    private var editBuoyTag: String? = null
    private var editBuoyFixed: Boolean = false

    /**
     * Active alerts as diverId, then alarmId, then alert. A diver key exists only while that diver
     * has at least one alert, which is why isNotEmpty is a valid test for whether blinking must
     * continue.
     */
    internal val alertsByDiver = mutableMapOf<Int, MutableMap<Int, ActiveAlert>>()
    // alarmId → set of diverIds involved (used by endAlertForAlarm to remove immediately)
    private val alarmIdToDivers = mutableMapOf<Int, MutableSet<Int>>()

    /**
     * Current blink phase. true draws the halo opaque with a 6-wide stroke; false makes fill and
     * stroke fully transparent.
     */
    private var blinkOn = false
    private val blinkHandler = Handler(Looper.getMainLooper())
    private val BLINK_INTERVAL_MS = 400L

    // Toggles the alert halo between bright and hidden, re-posting while alerts remain
    private val blinkRunnable = object : Runnable {
        override fun run() {
            // The next tick is queued before updateAlertSource runs. updateAlertSource calls
            // startBlinkIfNeeded, which then sees the pending callback and does not post a second,
            // parallel loop.
            if (alertsByDiver.isNotEmpty()) {
                blinkHandler.postDelayed(this, BLINK_INTERVAL_MS)
            }
            blinkOn = !blinkOn
            // The halo color is read per feature from stroke_color, which updateAlertSource sets
            // from that diver's top alert.
            val layer = style.getLayer(LYR_DIVERS_ALERT) as? CircleLayer
            val src = style.getSourceAs<GeoJsonSource>(SRC_DIVERS_ALERT)
            if (layer != null && src != null) {
                layer.setProperties(
                    PropertyFactory.circleStrokeWidth(if (blinkOn) 6.0f else 2.0f),
                    PropertyFactory.circleOpacity(if (blinkOn) 1.0f else 0.0f),
                    PropertyFactory.circleStrokeOpacity(if (blinkOn) 1.0f else 0.0f),  // the halo is the stroke
                    PropertyFactory.circleStrokeColor(Expression.toColor(Expression.get("stroke_color")))
                )
            }
            // Refreshing the source on every tick also purges expired alerts. An alert therefore
            // vanishes within one 400 ms interval of expiring, even when no new packets arrive.
            updateAlertSource()
            stopBlinkIfIdle()
        }
    }

    /**
     * Last valid position per buoy tag, taken only from a status in which that buoy's reliable bit
     * was set. It is drawn while the buoy is reported unreliable and is what the
     * getCurrent...BuoyPosition getters return.
     */
    private val lastGoodBuoy = mutableMapOf<String, Pair<Double, Double>>()

    // Buoy rendering state
    private val buoyFeatures = LinkedHashMap<String, Feature>()

    // All static marks currently rendered
    private val staticMarksById = LinkedHashMap<Int, Feature>()

    /**
     * Dynamic marks keyed by id. Only upsertDynamicMark adds to it, and nothing removes entries.
     */
    private val dynamicMarksById = LinkedHashMap<Int, Feature>()

    /**
     * Acoustic diver markers keyed by diver id. The alert halo positions, the number and depth
     * symbols, the camera fit and the per-diver style expressions all read from here.
     */
    private val diverFeatures = LinkedHashMap<Int, Feature>()
    /**
     * User-mark features keyed by store id, kept so single-mark updates and removals can re-send
     * the full collection.
     */
    private val userFeatures = LinkedHashMap<Int, Feature>()

    // --- Diver Details ---
    private val diverDetails = DiverDetailsState()

    /**
     * Last reliable position per diver. An unreliable position report draws the marker here
     * instead of at the reported point.
     */
    private val lastGoodDiver = mutableMapOf<Int, Pair<Double, Double>>()
    /**
     * Last reported depth per diver, taken from any report that carries a depth. It fills the
     * label when a later report has none.
     */
    private val lastGoodDiverDepth = mutableMapOf<Int, Double>()

    /**
     * Palette indexed by colorForDiver; see there for how an id picks its entry.
     */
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

    /**
     * Priority per alarm id recorded by onAlarmSetup, clamped to 0..9. Lower numbers win when
     * several alerts compete for one diver's halo.
     */
    private val alarmPriority = mutableMapOf<Int, Int>() // key: alarmId → priority 0..9

    /**
     * Removes a layer by id unless it is one of the two anchors. A failure is logged, not thrown.
     */
    private fun safeRemoveLayer(targetStyle: Style, id: String) {
        if (isProtectedAnchor(id)) return
        runCatching { targetStyle.removeLayer(id) }
            .onFailure { Log.w(TAG, "safeRemoveLayer($id) failed", it) }
    }

    private fun safeRemoveLayer(targetStyle: Style, layer: Layer) {
        safeRemoveLayer(targetStyle, layer.id)
    }

    /**
     * Delegates placement to LayerOrchestrator with a new main-looper handler. The anchor defaults
     * to the overlay anchor.
     */
    private fun addOrPlaceAboveAnchor(targetStyle: Style, newLayer: Layer, anchorId: String = OVERLAYS_ANCHOR_ID) {
        LayerOrchestrator.addOrPlaceAbove(targetStyle, newLayer, anchorId, Handler(Looper.getMainLooper()))
    }

    private fun normalizeUwisOverlayOrder(targetStyle: Style) {
        LayerOrchestrator.normalize(targetStyle)
    }

    /** Public entry point to re-normalize the overlay order of the given style. */
    fun normalizeMapStack(style: Style) = normalizeUwisOverlayOrder(style)

    /**
     * View animated by requestPulse. Without one, playNextPulse drops every queued pulse.
     */
    fun attachPulseView(v: View) {
        pulseView = v
    }

    /**
     * Marks the camera as already placed, so the world-view zoom posted by init does nothing. It
     * must be called after init, because init resets the flag.
     */
    fun markInitialViewSet() {
        didSetInitialView = true
    }

    /**
     * Queues one pulse. It starts playback immediately only when no pulse is running and at least
     * 12 ms have passed since the last one ended; otherwise the running chain or its delayed
     * callback plays it.
     */
    private fun requestPulse() {
        val now = System.currentTimeMillis()
        // Always accept requests; coalesce later
        pendingPulses += 1

        // If view is idle and we're outside the cooldown window, play now
        if (!pulsing && (now - lastPulseAt) >= 12L /* frame */) {
            playNextPulse()
        }
    }

    /**
     * Plays one queued pulse: the view snaps back to full opacity and scale 1, grows to 1.6 times
     * its size while fading out over PULSE_DURATION_MS, then chains to the next queued pulse after
     * PULSE_MIN_GAP_MS.
     */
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

    /**
     * Stores the alarm's priority for later onAlarmSent calls and counts the alarm in the status
     * line. The final stored value is clamped to 0..9 with 5 when absent, so 12 becomes 9 and null
     * becomes 5.
     */
    override fun onAlarmSetup(info: com.example.uwisviewer.wire.PacketRouter.AlarmSetup) {
        // Record priority if provided
        info.priority?.let { p ->
            alarmPriority[info.alarmId] = p
        }

        alarmPriority[info.alarmId] = (info.priority ?: 5).coerceIn(0, 9)

        // mark that an alarm has been created
        alarmSetupIds.add(info.alarmId)
        updateStatus()
    }

    /**
     * Removes one alarm from every diver it was sent to and drops divers left without alerts. It
     * then refreshes the halo source and stops blinking if nothing remains. It runs on the calling
     * thread, unlike onAlarmSent, which posts.
     */
    fun endAlertForAlarm(alarmId: Int) {
        val divers = alarmIdToDivers.remove(alarmId).orEmpty()
        for (divId in divers) {
            alertsByDiver[divId]?.remove(alarmId)
            if (alertsByDiver[divId]?.isEmpty() == true) alertsByDiver.remove(divId)
        }
        updateAlertSource()
        stopBlinkIfIdle()
    }

    /**
     * Turns one alarm-sent message into a one-minute alert for each recipient diver, then starts
     * the halo blinking. Priority comes from the stored setup, else from the priority of
     * AlarmCenter's message for that id, else 5.
     */
    override fun onAlarmSent(msg: PacketRouter.AlarmSentMsg) { ui.post {

        val now = System.currentTimeMillis()
        val priority = alarmPriority[msg.alarmId]?.coerceIn(0, 9) ?: AlarmCenter.messageFor(appCtx, msg.alarmId)?.priority ?: 5
        val expires = now + 60_000L  // 1 minute expiry

        // Decode recipient bitmap into diver IDs (bit 0 = diver 1, bit 1 = diver 2, ...)
        val recipients = buildList {
            // Example: mask bytes [0x05, 0x01] set bits 0 and 2 of byte 0 and bit 0 of byte 1.
            // That gives divers 1, 3 and 9.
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
            // Example of the replacement rule: an existing alert of priority 3 is replaced by a
            // resend of priority 3, because the new expiry is later. It is also replaced at once
            // by a resend of priority 1.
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

    /**
     * Creates the empty halo source and its ring layer only if they are missing, so it is cheap to
     * call before every refresh. The fill is fully transparent; the stroke carries the alert color
     * that blinkRunnable applies.
     */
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


    /**
     * Creates the user-location source and two circle layers if absent: a white circle of radius
     * 6.5 and a blue one of 4.5 on the same point. With the blue one drawn on top, a white rim 2
     * units wide remains.
     */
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

    /**
     * The layers are created first, so visibility can be set before the first location arrives and
     * stays set when positions come in later.
     */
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

    /**
     * Replaces the user-location source with a single point each time, so only the latest position
     * is ever shown.
     */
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

    // Update GeoJSON with the top alert per diver + add stroke_color property
    private fun updateAlertSource() {
        // Two passes over alertsByDiver: first remove expired alerts and any diver left empty,
        // then emit one halo feature per remaining diver.
        val now = System.currentTimeMillis()

        // 1) purge expired entries
        val emptyDivers = ArrayList<Int>()
        for ((diverId, inner) in alertsByDiver) {
            // An alert counts as expired from the exact millisecond of expiresAtMs. One created
            // with now plus 60 000 is gone on the first refresh a minute later.
            inner.values.removeAll { now >= it.expiresAtMs }
            if (inner.isEmpty()) emptyDivers.add(diverId)
        }
        // Divers are removed after the loop, because removing entries from alertsByDiver while
        // iterating it would throw.
        for (id in emptyDivers) alertsByDiver.remove(id)

        // 2) build features
        val features = ArrayList<Feature>()
        for ((diverId, diverAlerts) in alertsByDiver) {
            // A diver without an acoustic marker gets no halo, since the halo sits on that
            // marker's position. Their alerts stay stored until they expire or until a marker
            // appears.
            val f = diverFeatures[diverId] ?: continue
            val geom = f.geometry() as? Point ?: continue

            // pick the top alert for this diver
            val top = diverAlerts.values.minWithOrNull(
                compareBy<ActiveAlert> { it.priority }.thenByDescending { it.expiresAtMs }
            ) ?: continue

            // The top alert is the one with the lowest priority number; ties go to the later
            // expiry. Alerts of priority 2 and 5 pick the 2.
            val feat = Feature.fromGeometry(geom)
            feat.addNumberProperty("diver_id", diverId)
            // Alpha is dropped for the #RRGGBB string: color 0xFFFF8800 masks to 0xFF8800 and is
            // written as #FF8800.
            val rgb = top.color and 0x00FFFFFF
            val hex = "#%06X".format(rgb) // MapLibre-friendly "#RRGGBB"
            feat.addStringProperty("stroke_color", hex)
            feat.addNumberProperty("priority", top.priority)
            feat.addNumberProperty("expires_at", top.expiresAtMs)
            features.add(feat)
        }

        // Without the source, as before ensureAlertLayer has run, nothing is drawn, but the purge
        // above has already happened.
        val src = style.getSourceAs<GeoJsonSource>("uwis-divers-alert") ?: return
        if (features.isEmpty()) {
            src.setGeoJson(FeatureCollection.fromFeatures(emptyArray()))
            stopBlinkIfIdle()
        } else {
            src.setGeoJson(FeatureCollection.fromFeatures(features.toTypedArray()))
            startBlinkIfNeeded()
        }
    }


    /**
     * Posts the blink loop only when alerts exist and no tick is already queued, so repeated calls
     * do not stack a second loop on top of a queued one.
     */
    private fun startBlinkIfNeeded() {
        if (alertsByDiver.isEmpty()) return
        if (blinkHandler.hasCallbacks(blinkRunnable)) return
        blinkHandler.post(blinkRunnable)
    }

    /**
     * Cancels the queued blink tick once no alerts remain. The halo source has already been
     * emptied by updateAlertSource at that point.
     */
    private fun stopBlinkIfIdle() {
        if (alertsByDiver.isEmpty()) {
            blinkHandler.removeCallbacks(blinkRunnable)
        }
    }

    /**
     * Creates, if missing, the user-mark source, the ring image and two symbol layers. The icon
     * layer centers the ring on the point; the label layer shows each feature's own bitmap named
     * by label_key, anchored at its left edge and shifted 8 units right.
     */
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

    /**
     * Draws an outlined ring. For 8 dp at density 2 the bitmap is 16 px, the black stroke 3 px and
     * the circle radius 6.5 px, so the stroke just reaches the bitmap edge. The bitmap is never
     * smaller than 6 px.
     */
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
        // Posted, so callers on any thread get the rebuild on the UI thread, after any earlier
        // posted updates.
        ui.post { refreshUserMarksOnMap() }
    }

    /**
     * Rebuilds every user-mark feature from the store rather than patching, so marks deleted from
     * the store disappear. init calls it directly instead of posting.
     */
    private fun refreshUserMarksOnMap() {
        ensureUserMarkLayers()
        userFeatures.clear()

        for (m in UserMarksStore.all()) {
            // User marks use the non-static key space. A user mark and a dynamic mark with the
            // same alias and whole-meter depth therefore share one label bitmap.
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
        // Replaces or adds one feature by id, then pushes the whole map again, because setGeoJson
        // replaces the source's entire collection.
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


    /**
     * An unknown id is harmless: the map is left unchanged and the source is rewritten with the
     * same features.
     */
    fun removeUserMarkFromMap(id: Int) {
        ui.post {
            userFeatures.remove(id)
            style.getSourceAs<GeoJsonSource>("uwis-user-marks")
                ?.setGeoJson(FeatureCollection.fromFeatures(userFeatures.values.toTypedArray()))
            runCatching { map.triggerRepaint() }
        }
    }


    /** Set/replace all static marks and push to source. */
    fun setStaticMarks(marks: List<StaticMark>) {
        // Replaces all static marks with the given list. The id map is cleared first, so marks
        // missing from the list vanish, and a later duplicate id in the list overrides an earlier
        // one.
        ui.post {
            Log.d("UWIS/MC", "setStaticMarks count=${marks.size}")
            ensureStaticMarkSourcesAndLayers()

            val src = style.getSourceAs<GeoJsonSource>("uwis-static-marks") ?: return@post
            staticMarksById.clear()

            for (m in marks) {
                // Label images are keyed by kind, alias and whole-meter depth, so marks with the
                // same text share one bitmap.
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

    /**
     * Adds or moves one dynamic mark by id. Coordinates are not checked here; onDynamicMarkSetup
     * filters out invalid ones before calling.
     */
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

    /**
     * Adds or moves one static mark by id without clearing the others, unlike setStaticMarks.
     */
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

    /**
     * Needs init, which supplies the map, and setUserMarkUi with a FragmentActivity. Because both
     * call it, whichever runs second creates the overlay, and each call disposes the previous
     * overlay first.
     */
    private fun attachDiverInfoOverlay() {
        if (!::map.isInitialized) return
        val activity = userMarkUi?.activity as? androidx.fragment.app.FragmentActivity ?: return
        diverInfoOverlay?.dispose()
        diverInfoOverlay = DiverInfoOverlay(
            activity = activity,
            map = map,
            state = diverDetails,
            ignoreClicks = { measurementActive || editBuoyPickActive },
            colorFor = DiverColorLookup(this),
            alarms = DiverAlarmTitles(activity, this)
        )
    }

    /**
     * Stores the activity and the save and delete callbacks used by the long-press dialog. Without
     * this call, long presses only log a warning.
     */
    fun setUserMarkUi(
        activity: android.app.Activity,
        onSave: (UserMark) -> Unit,
        onDelete: (Int) -> Unit
    ) {
        userMarkUi = UserMarkUi(activity, onSave, onDelete)
        attachDiverInfoOverlay()
    }

    /**
     * Binds this controller to a style and map and builds every base source and layer for it. It
     * may be called again for a new style, which is why listeners are removed first and the init
     * guards are reset. It must run before any posted update executes, since those read the
     * lateinit style and map.
     */
    fun init(
        style: Style,
        map: MapLibreMap,
        status: TextView,
        appContext: Context
    ) {
        // On the first call both listener fields are null, so map is not read before it has been
        // assigned.
        removeMapListeners()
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
        // The ensure calls only create what is missing. The sources below are then emptied, while
        // the in-memory feature maps are kept and reappear with the next update of each kind.
        setupBuoyLayers()
        ensureBuoyLinkLayer()
        ensureEditBuoySourceAndLayer()
        ensureDiverSourceAndLayer()
        ensureDiverTracksSourceAndLayer()
        // Surface GPS is redrawn from its in-memory trails, so it survives a re-init, unlike the
        // sources emptied below.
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
        cameraMoveStartedListener = MapLibreMap.OnCameraMoveStartedListener { reason ->
            if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                // Only user gestures start the quiet time. Camera moves started by code, such as
                // fits and the world-view zoom, leave the timer alone.
                lastUserGestureAt = System.currentTimeMillis()
                autoCenterAllowed = false
            }
        }.also { map.addOnCameraMoveStartedListener(it) }

        // Initial world view (unless suppressed)
        ui.post {
            // The flag is read when this runnable runs, not when it is posted.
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

        // --- User markers ---
        ensureUserMarkLayers()
        // The store is loaded before the refresh, because refreshUserMarksOnMap reads it.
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
        mapLongClickListener = object : MapLibreMap.OnMapLongClickListener {
            override fun onMapLongClick(point: LatLng): Boolean {
                // Returning true consumes the press, so while measuring, no other long-click
                // listener sees it.
                if (measurementActive) return true

                Toast.makeText(
                    appCtx,
                    "Long press @ ${point.latitude}, ${point.longitude}",
                    Toast.LENGTH_SHORT
                ).show()

                val markUi = userMarkUi
                val activity = markUi?.activity
                // Without setUserMarkUi there is no activity to host the dialog, but the press is
                // still consumed.
                if (activity == null) {
                    Log.w("MapController", "userMarkUi/activity puuttuu – kutsu setUserMarkUi(..) MainActivityssä")
                    return true
                }

                // Etsi mahdollinen olemassa oleva merkki klikattukohdasta
                val screen = map.projection.toScreenLocation(point)
                // Hit test at the pressed pixel against the user-mark icon and label layers only.
                // The first hit's user_id selects the mark to edit; with no hit, a new mark is
                // created.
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

                // Fields start from the stored mark when editing, else from the pressed point.
                // Locale.US keeps a dot as the decimal separator, with 7 decimals for coordinates
                // and 1 for depth.
                val defaultLat = (existing?.lat ?: point.latitude)
                val defaultLon = (existing?.lon ?: point.longitude)
                edtLon.setText(String.format(Locale.US, "%.7f", defaultLon))
                edtLat.setText(String.format(Locale.US, "%.7f", defaultLat))
                edtAlias.setText(existing?.alias ?: "")
                edtDesc.setText(existing?.description ?: "")
                edtDepth.setText(existing?.depthM?.let { String.format(Locale.US, "%.1f", it) } ?: "")

                // Accepts either decimal separator: "12,5" and "12.5" both give 12.5, while blank
                // or non-numeric text gives null.
                fun parseNum(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

                val builder = AlertDialog.Builder(activity)
                    .setTitle(if (existing != null) "Edit marker" else "Add marker")
                    .setView(dialogView)
                    .setPositiveButton("Save", null)
                    .setNegativeButton("Cancel", null)

                val dialog = builder.create()

                // Nappi: Delete (näkyy vain jos editoidaan olemassa oleva)
                if (existing != null) {
                    // The neutral Delete button exists only when editing an existing mark. It
                    // hands the id to onDelete and lets the dialog close; removing the mark from
                    // the store and map is left to that callback.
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

                        // Alias is cut to 6 characters and blank becomes null. A depth that does
                        // not parse is stored as null instead of being rejected.
                        val newAlias = edtAlias.text.toString().trim().take(6).ifBlank { null }
                        val newDepth = edtDepth.text.toString().trim()
                            .replace(',', '.')
                            .takeIf { it.isNotBlank() }
                            ?.toDoubleOrNull()
                        val newDesc = edtDesc.text.toString().trim().ifBlank { null }

                        // New marks take a fresh id from the store. Storing and redrawing the
                        // saved mark are left to onSave, and the dialog closes only after a valid
                        // save.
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
        }.also { map.addOnMapLongClickListener(it) }



        // Layer order / initial normalize
        LayerOrchestrator.ensureAnchors(style)
        LayerOrchestrator.requestNormalize(style)
        LayerOrchestrator.requestNormalizeUwis(style)
    }

    /**
     * Zoom out to a world view once.
     */
    private fun ensureInitialWorldView() {
        // Animates to latitude 20, longitude 0 at zoom 1.7. It returns at once if
        // markInitialViewSet or an earlier run has already set the view.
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
        // Posted, so it can be called from any thread. manual=true bypasses both the gesture quiet
        // time and the autoFitEnabled switch.
        ui.post { centerToDataOnceNow(manual, singleZoom, padding) }
    }


    /**
     * Fits the camera to all buoys, acoustic divers, current surface GPS positions, and static and
     * dynamic marks; user marks, tracks and the user location are left out. Zero points leave the
     * camera alone, one point centers it at singlePointZoom, and two or more fit their bounding
     * box inside edgePaddingPx.
     */
    private fun fitCameraToData(
        force: Boolean,
        singlePointZoom: Double,
        edgePaddingPx: Int
    ) {
        // force skips mayAutoFit entirely, so a manual fit neither waits for the quiet time nor
        // consumes the one-shot pass.
        if (!force && !mayAutoFit()) return
        val pts = mutableListOf<Point>()
        buoyFeatures.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }
        diverFeatures.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }
        surfaceGps.divers.values.forEach { it.current?.let { c -> pts.add(Point.fromLngLat(c.lon, c.lat)) } }
        staticMarksById.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }
        dynamicMarksById.values.forEach { (it.geometry() as? Point)?.let { p -> pts.add(p) } }

        when (pts.size) {
            0 -> Unit
            1 -> {
                val p = pts.first()
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(p.latitude(), p.longitude()), singlePointZoom)
                )
            }
            else -> {
                val b = LatLngBounds.Builder()
                pts.forEach { b.include(LatLng(it.latitude(), it.longitude())) }
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), edgePaddingPx))
            }
        }
    }

    private fun centerToDataOnceNow(manual: Boolean, singleZoom: Double, padding: Int) =
        fitCameraToData(manual, singleZoom, padding)

    // Adjusts zoom with animation and records it as a user gesture
    fun zoomIn() {
        map.animateCamera(CameraUpdateFactory.zoomIn())
        // The zoom button counts as a gesture, which holds off automatic fits for the following 5
        // s; zoomOut does the same.
        lastUserGestureAt = System.currentTimeMillis()
    }

    fun zoomOut() {
        map.animateCamera(CameraUpdateFactory.zoomOut())
        lastUserGestureAt = System.currentTimeMillis()
    }

    /**
     * Only checked after the one-shot pass in mayAutoFit, so allowOneTimeAutoFit still works while
     * this is disabled.
     */
    fun setAutoFitEnabled(enabled: Boolean) {
        autoFitEnabled = enabled
    }

    /**
     * Returns the last reliable valid position, not necessarily what is drawn. It is null until
     * the master has reported one.
     */
    fun getCurrentMasterBuoyPosition(): Pair<Double, Double>? = lastGoodBuoy["master"]

    fun getCurrentSupport1BuoyPosition(): Pair<Double, Double>? = lastGoodBuoy["s1"]

    fun getCurrentSupport2BuoyPosition(): Pair<Double, Double>? = lastGoodBuoy["s2"]

    /**
     * Shows the single edit marker for one buoy tag at the given point, registering its faded
     * label image first. The fixed flag selects the variant with the corner triangle.
     */
    fun showEditBuoy(tag: String, lon: Double, lat: Double, fixed: Boolean) {
        ui.post {
            ensureEditBuoySourceAndLayer()

            // The key must match the image name ensureEditBuoyLabelImage registers: tag s1 with
            // fixed=true gives uwis-edit-buoy-S1-fixed.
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

    /**
     * Moves the edit marker while keeping the tag and fixed flag from the last showEditBuoy. It
     * does nothing when no marker is shown, because the tag is then null.
     */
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

    /**
     * Clears all edit state. Afterwards getEditBuoyPosition returns null and moveEditBuoy does
     * nothing until the next showEditBuoy.
     */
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

    /**
     * Reads the field directly without posting. Right after a posted move, it can still hold the
     * previous position.
     */
    fun getEditBuoyPosition(): Pair<Double, Double>? = editBuoyLonLat

    /**
     * Example: master gives M, s1 gives S1, and any other tag is upper-cased, so b2 gives B2. The
     * result is part of the image name.
     */
    private fun buoyShortLabel(tag: String): String {
        return when (tag) {
            "master" -> "M"
            "s1" -> "S1"
            "s2" -> "S2"
            else -> tag.uppercase(Locale.ROOT)
        }
    }

    /**
     * Enters pick mode: it shows the edit marker and adds a map-click listener that moves the
     * marker and reports each tapped lon/lat to onCandidateTapped. The listener is created only
     * once, and it returns false while pick mode is off, letting taps pass to other listeners.
     */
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

            // showEditBuoy posts again, so the marker appears one message after the pick flag is
            // set.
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

    /**
     * Returns the marker position as it stands at the call, before the posted teardown runs, so a
     * move still queued is not included. The teardown removes the tap listener and hides the
     * marker.
     */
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

    /**
     * Same teardown as finishEditBuoyPickMode, but without returning a position.
     */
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

    /**
     * Rebuilds the three buoy markers and their connecting lines from one status message. Bits
     * 0x01, 0x02 and 0x04 of conn mark master, s1 and s2 as reliable. A reliable buoy is drawn at
     * its reported point if valid, an unreliable one at its last good point, and a buoy with
     * neither is left out.
     */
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
                // Example: conn 0x05 makes master and s2 reliable, while s1 falls back to its
                // stored last good position.
                val reliable = (conn and bit) != 0
                if (reliable) anyReliable = true

                val okNew = pos?.let { isValidLonLat(it.first, it.second) } ?: false

                // Only reliable and valid positions update the fallback, so a bad reading cannot
                // overwrite a good stored one.
                if (reliable && okNew && pos != null) {
                    lastGoodBuoy[tag] = pos
                }

                // A reliable but invalid position is not replaced by the stored one: that buoy
                // disappears until a valid position arrives.
                val use = if (reliable) pos.takeIf { okNew } else lastGoodBuoy[tag]
                if (use == null) {
                    buoyFeatures.remove(tag)
                    return
                }

                val shortLabel = buoyShortLabel(tag)
                // Reads the stored setup for each buoy on every status message to decide whether
                // the corner-triangle variant is used.
                val fixedMarker = hasFixedCoordinatesForBuoy(tag)

                val labelKey = if (fixedMarker) {
                    "uwis-buoy-$shortLabel-fixed"
                } else {
                    "uwis-buoy-$shortLabel"
                }

                val f = Feature.fromGeometry(Point.fromLngLat(use.first, use.second))
                f.addStringProperty("label_key", labelKey)
                // reliable drives the circle and label opacity: 1 gives 0.95, 0 gives 0.30.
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

            val linkFeatures = ArrayList<Feature>()

            // Adds a line only when both ends are drawn. Three buoys give a triangle, two give one
            // line, and one or none give no lines.
            fun addSegment(a: Point?, b: Point?) {
                if (a == null || b == null) return
                val line = LineString.fromLngLats(
                    listOf(
                        Point.fromLngLat(a.longitude(), a.latitude()),
                        Point.fromLngLat(b.longitude(), b.latitude())
                    )
                )
                linkFeatures.add(Feature.fromGeometry(line))
            }

            addSegment(pMaster, pS1)
            addSegment(pS1, pS2)
            addSegment(pMaster, pS2)

            val srcLines = style.getSourceAs<GeoJsonSource>("uwis-buoy-links")
            srcLines?.setGeoJson(FeatureCollection.fromFeatures(linkFeatures.toTypedArray()))

            // Sicherstellen, dass alle Label-Bitmaps vorhanden sind
            ensureBuoyLabelImages()

            // Label-Symbol-Layer registrieren
            ensureBuoyLabelLayer()

            updateStatus()

            // Sent only once per controller, and only when a reliable bit was set and at least one
            // buoy is drawn. setPackage limits the broadcast to this app.
            if (!buoyVisibleBroadcastSent && anyReliable && buoyFeatures.isNotEmpty()) {
                buoyVisibleBroadcastSent = true
                appCtx.sendBroadcast(
                    Intent("UWIS_BUOY_VISIBLE").setPackage(appCtx.packageName)
                )
                Log.i("MapController", "Buoy became visible on map → ACTION_BUOY_VISIBLE")
            }

            // The first status with a drawn buoy asks for a fit. That fit still goes through
            // mayAutoFit and can be skipped during the gesture quiet time; the flag is set either
            // way.
            if (!didAutoFitOnce && buoyFeatures.isNotEmpty()) {
                centerToDataOnce()
                didAutoFitOnce = true
            }

            // The pulse follows any reliable bit, whether or not that buoy's position could be
            // drawn.
            if (anyReliable) {
                requestPulse()
            }

            try {
                map.triggerRepaint()
            } catch (_: Throwable) {
            }
        }
    }


  /**
   * Counts are read on the calling thread, but the text is set in a posted runnable; before init
   * has set statusView, only the log line is written. Diver count is the union of acoustic markers
   * and surface GPS divers with a current position: acoustic {1,2} and surface {2,3} count as 3.
   */
  private fun updateStatus() {
    val buoyCount = buoyFeatures.size
    val liveDiverCount = (diverFeatures.keys +
      surfaceGps.divers.filterValues { it.current != null }.keys
    ).size
    val alarmCount = alarmSetupIds.size
    val staticMarkCount = staticMarksById.size
    val dynamicMarkCount = dynamicMarksById.size
    Log.d("UWIS/MC", "updateStatus() buoys=$buoyCount divers=$liveDiverCount alarms=$alarmCount static=$staticMarkCount dynamic=$dynamicMarkCount")
    if (!::statusView.isInitialized) return
    ui.post { statusView.text = appCtx.getString(R.string.status_counts, buoyCount, liveDiverCount, alarmCount, staticMarkCount, dynamicMarkCount) }
  }

  /**
   * Routes every diver position. Details and the info overlay update first. Surface GPS reports,
   * and any report for a diver already in the surface state, go to the surface trail. Only
   * non-surface reports reach applyAcousticDiverInfo.
   */
  override fun onDiverPosition(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, source: DiverPositionSource) {
    ui.post {
      // Details are stamped with elapsedRealtime, which does not jump when the wall clock is
      // changed, unlike the currentTimeMillis stamps used for alerts and track logging.
      diverDetails.update(diverId, lon, lat, depthMeters, source, SystemClock.elapsedRealtime())
      diverInfoOverlay?.render()

      val isSurfaceGps = source == DiverPositionSource.SURFACE_GPS
      // A diver already tracked by surface GPS also has its acoustic reports passed to the trail,
      // flagged as not surface GPS, so the trail state sees every later report for that diver.
      if (isSurfaceGps || diverId in surfaceGps.divers) {
        surfaceGps.update(diverId, isSurfaceGps, lon, lat)
        renderSurfaceGps()
        updateStatus()
        map.triggerRepaint()
      }

      if (isSurfaceGps) {
        // Surface GPS fix: show the acoustic marker as not reliable.
        diverFeatures[diverId]?.addNumberProperty("reliable", 0)
        style.getSourceAs<GeoJsonSource>("uwis-divers")
          ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))

        updateDiverStyles()
        updateStatus()
        // Pulses only when, after the update, the surface state holds a current position for this
        // diver.
        if (surfaceGps.divers[diverId]?.current != null) requestPulse()
        map.triggerRepaint()
        return@post
      }

      applyAcousticDiverInfo(
        diverId = diverId,
        lon = lon,
        lat = lat,
        depthMeters = depthMeters,
        reliable = source == DiverPositionSource.ACOUSTIC
      )
    }
  }

  /**
   * Maps the boolean form onto a source: true becomes ACOUSTIC and false becomes INVALID, which
   * applyAcousticDiverInfo treats as unreliable.
   */
  override fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {
    onDiverPosition(
      diverId = diverId,
      lon = lon,
      lat = lat,
      depthMeters = depthMeters,
      source = if (reliable) DiverPositionSource.ACOUSTIC else DiverPositionSource.INVALID
    )
  }

  /** Applies an acoustic diver position to the marker, the track and the depth label. */
  private fun applyAcousticDiverInfo(
    diverId: Int,
    lon: Double,
    lat: Double,
    depthMeters: Double?,
    reliable: Boolean
  ) {
    // Defensive re-guard
    if (!isValidLonLat(lon, lat)) { Log.w("MapController", "drop DI: invalid lon/lat ($lon,$lat)"); return }
    // Make sure the diver source/layer exists
    ensureDiverSourceAndLayer()

    // Remember the new observation
    val curLonLat = lon to lat
    // Depth is remembered from every report, reliable or not, while the position fallback only
    // ever takes reliable reports.
    if (depthMeters != null) lastGoodDiverDepth[diverId] = depthMeters
    if (reliable) lastGoodDiver[diverId] = curLonLat

    // ---- Choose position and sticky flag ----
    val posLonLat: Pair<Double, Double>
    val flagReliable: Int
    // A reliable report moves the marker. An unreliable one redraws it at the last reliable
    // position, dimmed to 0.30 by the reliable flag.
    if (reliable) {
      posLonLat = curLonLat
      flagReliable = 1
    } else {
      // Not reliable; fall back to last good (if any)
      val prev = lastGoodDiver[diverId]
      // With no reliable history, an existing marker only gets its depth label refreshed and is
      // dimmed in place. A diver never seen reliably gets no marker at all.
      if (prev == null) {
        // No history yet: keep the overlay visible, but don't move the main marker.
        val f = diverFeatures[diverId]
        if (f != null) {
          val alias = DiverDirectory.getAlias(diverId)
          // Depth text prefers this report, then the remembered depth, then the marker's previous
          // label, then "--". Negative depths print as 0.0 m.
          val depthText = (depthMeters ?: lastGoodDiverDepth[diverId])
            ?.let { String.format(Locale.US, "%.1f m", it.coerceAtLeast(0.0)) }
            ?: f.getStringProperty("depth_label") ?: "--"
          val depthKey = depthImageKey(depthText, alias)
          ensureDepthImage(depthText, alias)
          if (!f.hasProperty("diver_id")) f.addNumberProperty("diver_id", diverId)
          f.addStringProperty("depth_key", depthKey)
          f.addStringProperty("depth_label", depthText)
          f.addNumberProperty("reliable", 0)
          style.getSourceAs<GeoJsonSource>("uwis-divers")
            ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))
          updateDiverStyles()
          updateStatus()
          try {
            map.triggerRepaint()
          } catch (e: Throwable) {
            // repaint failures are ignored
          }
        }
        return
      }
      posLonLat = prev
      flagReliable = 0
    }

    // ---- Build label (depth text + image) ----
    val depthTextDot = when {
      // Example: -0.4 is clamped and prints as 0.0 m, and 12.34 prints as 12.3 m. With no depth
      // ever reported, the label shows "--".
      depthMeters != null -> String.format(Locale.US, "%.1f m", depthMeters.coerceAtLeast(0.0))
      lastGoodDiverDepth[diverId] != null -> String.format(Locale.US, "%.1f m", lastGoodDiverDepth[diverId]!!.coerceAtLeast(0.0))
      else -> "--"
    }
    val aliasDir = DiverDirectory.getAlias(diverId)
    // The depth image key combines alias and text, so the label changes as soon as either does.
    val depthKeyDot = depthImageKey(depthTextDot, aliasDir)
    ensureDepthImage(depthTextDot, aliasDir)

    // ---- Build/update marker feature ----
    val feat = Feature.fromGeometry(
      Point.fromLngLat(posLonLat.first, posLonLat.second)
    ).apply {
      addNumberProperty("diver_id", diverId)     // color/dash by diver
      addStringProperty("depth_key", depthKeyDot)
      addStringProperty("depth_label", depthTextDot)
      addNumberProperty("reliable", flagReliable)
    }
    // The marker feature is replaced wholesale, not patched. Properties set elsewhere, such as the
    // dimming flag from a surface GPS report, are overwritten by this report.
    diverFeatures[diverId] = feat
    // The number image must exist before the number layer draws this diver, because the layer asks
    // for an image named uwis-num- plus the id.
    ensureNumberImage(diverId)
    ensureDiverTracksSourceAndLayer()

    // ---- Tracks (only when we actually have a fresh valid point) ----
    if (reliable) {
      // A point is appended only if it lies at least MIN_POINT_GAP_METERS from the previous one.
      // One millionth of a degree of latitude is about 0.111 m and is kept; half of that is
      // dropped.
      val newPt = Point.fromLngLat(curLonLat.first, curLonLat.second)
      val list = trackPoints.getOrPut(diverId) { mutableListOf() }
      val prevPt = list.lastOrNull()
      val dupOrNear = prevPt != null &&
        haversineMeters(prevPt.latitude(), prevPt.longitude(), newPt.latitude(), newPt.longitude()) < MIN_POINT_GAP_METERS
      if (!dupOrNear) {
        list.add(newPt)
        if (list.size > MAX_POINTS_PER_TRACK) {
          val excess = list.size - MAX_POINTS_PER_TRACK
          repeat(excess) { list.removeAt(0) }
        }
      }
    }

    // ---- Push to sources ----
    val lineFeats = trackPoints.mapNotNull { (divId, list) ->
      if (list.size < 2) null
      else Feature.fromGeometry(LineString.fromLngLats(list)).apply {
        addNumberProperty("diver_id", divId)
      }
    }
    // All divers' tracks are re-sent as one collection. Tracks with fewer than two points are left
    // out, since a line needs at least two positions.
    style.getSourceAs<GeoJsonSource>("uwis-diver-tracks")
      ?.setGeoJson(FeatureCollection.fromFeatures(lineFeats.toTypedArray()))
    style.getSourceAs<GeoJsonSource>("uwis-divers")
      ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))

    updateDiverStyles()
    updateStatus()
    // Only reliable reports pulse, are logged and set the logged color. That color is the same
    // palette entry used for the diver's track.
    if (reliable) requestPulse()

    // Log accepted fixes only for reliable positions
    if (reliable) {
      val alias = DiverDirectory.getAlias(diverId) ?: ""
      // The logger takes latitude before longitude, the reverse of the lon/lat pair used
      // throughout this class.
      TrackLogger.logAcceptedFix(
        diverId,
        alias,
        curLonLat.second,
        curLonLat.first,
        depthMeters,
        System.currentTimeMillis()
      )
      TrackLogger.setColor(diverId, alias, colorForDiverArgb(diverId))
    }
    try {
      map.triggerRepaint()
    } catch (e: Throwable) {
      // repaint failures are ignored
    }
  }

  /**
   * Drops setups with invalid coordinates. upsertDynamicMark posts again, so the mark appears one
   * message later.
   */
  override fun onDynamicMarkSetup(info: PacketRouter.DynamicMarkSetup) {
    ui.post {
      if (!isValidLonLat(info.lon, info.lat)) return@post
      upsertDynamicMark(info.id, info.lon, info.lat, info.alias, info.depthMeters)
    }
  }

  /**
   * Rebuilds the per-diver style expressions from the ids that currently have markers. Circle
   * borders use the palette color darkened by 15%, and tracks use a gradient from the lightened
   * color at the start to a 20% darker one at the end, plus a dash pattern per id. Ids without a
   * marker fall back to the gray defaults.
   */
  private fun updateDiverStyles() {
    val ids = diverFeatures.keys.toList()
    // With no markers, the previously set expressions stay in place.
    if (ids.isEmpty()) return

    val diverIdProp = Expression.toNumber(Expression.get("diver_id"))

    (style.getLayer("uwis-divers-circles") as? CircleLayer)?.let { circle ->
      val defaultFill  = exprColor("#9AA3AD")
      // Example: diver 1 maps to #44AA99, so its border, darkened by 15%, is #399082.
      val borderByDiver = Expression.match(
        diverIdProp, defaultFill,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(darken(colorForDiver(id), 0.15f))) }.toTypedArray()
      )
      circle.setProperties(
        PropertyFactory.circleColor(BRAND_YELLOW),
        PropertyFactory.circleStrokeColor(borderByDiver),
        PropertyFactory.circleStrokeWidth(3.0f),
        PropertyFactory.circleOpacity(reliableOpacityExpr())
      )
    }

    (style.getLayer("uwis-diver-tracks-lyr") as? LineLayer)?.let { line ->
      val baseDef = exprColor("#7F8C99")
      val baseForDiver = Expression.match(
        diverIdProp, baseDef,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(colorForDiver(id))) }.toTypedArray()
      )
      val startDef = exprColor("#BFC7CE")
      val startForDiver = Expression.match(
        diverIdProp, startDef,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(lighten(colorForDiver(id)))) }.toTypedArray()
      )
      val endDef = exprColor("#5B6773")
      val endForDiver = Expression.match(
        diverIdProp, endDef,
        *ids.map { id -> Expression.stop(id.toDouble(), exprColor(darken(colorForDiver(id), 0.2f))) }.toTypedArray()
      )
      // The gradient runs over line-progress, 0 at the oldest point of a track and 1 at its
      // newest. This needs line metrics enabled on the source, which
      // ensureDiverTracksSourceAndLayer does.
      val gradient = Expression.interpolate(
        Expression.linear(), Expression.lineProgress(),
        Expression.stop(0.0, startForDiver),
        Expression.stop(1.0, endForDiver)
      )
      val dashDef = Expression.literal(arrayOf(6.0f, 2.0f))
      val dashForDiver = Expression.match(
        diverIdProp, dashDef,
        *ids.map { id -> Expression.stop(id.toDouble(), Expression.literal(dashFor(id).toTypedArray())) }.toTypedArray()
      )
      line.setProperties(
        PropertyFactory.lineColor(baseForDiver),
        PropertyFactory.lineGradient(gradient),
        PropertyFactory.lineDasharray(dashForDiver),
        PropertyFactory.lineOpacity(0.95f)
      )
    }
  }


    /**
     * Adds an offline basemap below the custom anchor: a dark background, a country fill and a
     * coastline read from bundled assets, or two placeholder lines when no coastline asset is
     * readable. Each of these layers is created hidden and set hidden again on every call, so this
     * method never makes them visible.
     */
    private fun ensureFallbackBasemap() {

        if (style.getLayer(LAYER_BG) == null) {
            val bg = org.maplibre.android.style.layers.BackgroundLayer(LAYER_BG).withProperties(
                PropertyFactory.backgroundColor("#0B1320"),
                PropertyFactory.visibility(org.maplibre.android.style.layers.Property.NONE),
            )
            // The background goes directly below the custom anchor when that exists, otherwise on
            // top of the stack.
            if (style.getLayer(LAYER_CUSTOM_ANCHOR) != null) {
                style.addLayerBelow(bg, LAYER_CUSTOM_ANCHOR)
            } else {
                style.addLayer(bg)
            }
        } else {
            style.getLayer(LAYER_BG)?.setProperties(PropertyFactory.visibility(Property.NONE))
        }

        if (style.getSource("offline-ne-admin") == null) {
            val adminJson = readAssetText(*CANDIDATE_ADMIN)
            if (adminJson != null) {
                style.addSource(org.maplibre.android.style.sources.GeoJsonSource("offline-ne-admin", adminJson))
            }
        }

        // Stacking order: admin fill above the background and coastline above the admin fill. Each
        // falls back to below the anchor, or to the top of the stack, when its reference layer is
        // missing.
        if (style.getLayer(LAYER_OFFADMIN) == null && style.getSource("offline-ne-admin") != null) {
            val admin = org.maplibre.android.style.layers.FillLayer(LAYER_OFFADMIN, "offline-ne-admin").withProperties(
                PropertyFactory.fillColor("#243A5A"),
                PropertyFactory.fillOpacity(0.60f),
                PropertyFactory.visibility(org.maplibre.android.style.layers.Property.NONE),
            )
            if (style.getLayer(LAYER_BG) != null) style.addLayerAbove(admin, LAYER_BG)
            else if (style.getLayer(LAYER_CUSTOM_ANCHOR) != null) style.addLayerBelow(admin, LAYER_CUSTOM_ANCHOR)
            else style.addLayer(admin)
        } else {
            style.getLayer(LAYER_OFFADMIN)?.setProperties(PropertyFactory.visibility(Property.NONE))
        }

        // The asset is read only when the source is missing, so repeated init calls do not parse
        // it again.
        val offCoastJson = if (style.getSource("offline-ne-coast") == null) readAssetText(*CANDIDATE_COAST) else null
        if (offCoastJson != null) {
            style.addSource(org.maplibre.android.style.sources.GeoJsonSource("offline-ne-coast", offCoastJson))
        }

        // No coastline asset could be read: fall back to a simple placeholder grid.
        var usingEmergencyCoast = false
        // The placeholder is two straight lines, one along longitude 0 and one along latitude 0,
        // used only when the coastline source could not be added.
        if (style.getSource("offline-ne-coast") == null) {
            usingEmergencyCoast = true
            if (style.getSource("offline-ne-coast-emergency") == null) {
                style.addSource(
                    org.maplibre.android.style.sources.GeoJsonSource(
                        "offline-ne-coast-emergency",
                        """{
                  "type":"FeatureCollection","features":[
                    {"type":"Feature","geometry":{"type":"LineString","coordinates":[[0,-85],[0,85]]}},
                    {"type":"Feature","geometry":{"type":"LineString","coordinates":[[-180,0],[180,0]]}}
                  ]
                }""",
                    )
                )
            }
        }

        if (style.getSource("offline-ne-coast") != null && style.getLayer(LAYER_OFFCOAST) == null) {
            val coast = org.maplibre.android.style.layers.LineLayer(LAYER_OFFCOAST, "offline-ne-coast").withProperties(
                PropertyFactory.lineColor("#8FB9FF"),
                PropertyFactory.lineWidth(1.6f),
                PropertyFactory.lineOpacity(0.90f),
                PropertyFactory.visibility(org.maplibre.android.style.layers.Property.NONE),
            )
            if (style.getLayer(LAYER_OFFADMIN) != null) style.addLayerAbove(coast, LAYER_OFFADMIN)
            else if (style.getLayer(LAYER_BG) != null) style.addLayerAbove(coast, LAYER_BG)
            else if (style.getLayer(LAYER_CUSTOM_ANCHOR) != null) style.addLayerBelow(coast, LAYER_CUSTOM_ANCHOR)
            else style.addLayer(coast)
        } else {
            style.getLayer(LAYER_OFFCOAST)?.setProperties(PropertyFactory.visibility(Property.NONE))
        }

        if (usingEmergencyCoast && style.getLayer("offline-ne-coast-lyr-emergency") == null) {
            val emerg = org.maplibre.android.style.layers.LineLayer("offline-ne-coast-lyr-emergency", "offline-ne-coast-emergency").withProperties(
                PropertyFactory.lineColor("#8FB9FF"),
                PropertyFactory.lineWidth(1.6f),
                PropertyFactory.lineOpacity(0.90f),
                PropertyFactory.visibility(org.maplibre.android.style.layers.Property.NONE),
            )
            if (style.getLayer(LAYER_OFFADMIN) != null) style.addLayerAbove(emerg, LAYER_OFFADMIN)
            else if (style.getLayer(LAYER_BG) != null) style.addLayerAbove(emerg, LAYER_BG)
            else if (style.getLayer(LAYER_CUSTOM_ANCHOR) != null) style.addLayerBelow(emerg, LAYER_CUSTOM_ANCHOR)
            else style.addLayer(emerg)
        } else if (usingEmergencyCoast) {
            style.getLayer("offline-ne-coast-lyr-emergency")?.setProperties(PropertyFactory.visibility(Property.NONE))
        }
    }

    /**
     * Returns the text of the first candidate asset that opens and, after leading whitespace,
     * starts with {. Missing or unreadable assets and non-object text move on to the next
     * candidate; null means none matched.
     */
    private fun readAssetText(vararg candidates: String): String? {
        for (cand in candidates) {
            try {
                appCtx.assets.open(cand).bufferedReader().use { br ->
                    val text = br.readText()
                    if (text.trimStart().startsWith("{")) return text
                }
            } catch (e: Throwable) {
                // Missing or unreadable asset: try the next candidate.
            }
        }
        return null
    }

    /**
     * Creates the buoy source and a red circle layer of radius 10 with a thin brown outline, each
     * only if missing.
     */
    private fun setupBuoyLayers() {
        if (style.getSource(SRC_BUOYS) == null) {

            style.addSource(GeoJsonSource(SRC_BUOYS, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }

        if (style.getLayer(LYR_BUOYS_CIRCLES) == null) {
            // Opacity steps on the reliable property: values below 1 give 0.30, values from 1 up
            // give 0.95.
            val reliableOpacity = org.maplibre.android.style.layers.PropertyFactory.circleOpacity(
                org.maplibre.android.style.expressions.Expression.step(
                    org.maplibre.android.style.expressions.Expression.toNumber(org.maplibre.android.style.expressions.Expression.get("reliable")),
                    org.maplibre.android.style.expressions.Expression.literal(0.30f),
                    org.maplibre.android.style.expressions.Expression.literal(1.00f),
                    org.maplibre.android.style.expressions.Expression.literal(0.95f),
                ),
            )

            val layer = org.maplibre.android.style.layers.CircleLayer(LYR_BUOYS_CIRCLES, SRC_BUOYS).withProperties(
                PropertyFactory.circleRadius(10f),
                PropertyFactory.circleColor("#FF2D6A"),
                reliableOpacity,
                PropertyFactory.circleStrokeColor("#7A2F00"),
                PropertyFactory.circleStrokeWidth(1.0f),
            )
            addOrPlaceAboveAnchor(style, layer, LAYER_CUSTOM_ANCHOR)

            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }

    /**
     * Creates the edit-buoy label layer, or re-applies its properties when it exists, so the icon
     * name, size and anchor are reset even if something else changed them.
     */
    private fun ensureEditBuoySourceAndLayer() {

        if (style.getSource(SRC_EDIT_BUOY) == null) {
            style.addSource(GeoJsonSource(SRC_EDIT_BUOY, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }

        val existing = style.getLayer(LYR_EDIT_BUOY_LABEL) as? SymbolLayer
        if (existing == null) {
            val label = org.maplibre.android.style.layers.SymbolLayer(LYR_EDIT_BUOY_LABEL, SRC_EDIT_BUOY).withProperties(
                PropertyFactory.iconImage(org.maplibre.android.style.expressions.Expression.get("label_key")),
                PropertyFactory.iconSize(1.0f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
            )
            addOrPlaceAboveAnchor(style, label, LAYER_CUSTOM_ANCHOR)

            LayerOrchestrator.requestNormalizeUwis(style)
        } else {
            existing.setProperties(
                PropertyFactory.iconImage(org.maplibre.android.style.expressions.Expression.get("label_key")),
                PropertyFactory.iconSize(1.0f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
            )
        }
    }

    /**
     * Creates the source and white round-capped line layer joining the buoys, each only if
     * missing; onBuoyStatus fills the source.
     */
    private fun ensureBuoyLinkLayer() {
        if (style.getSource(SRC_BUOY_LINKS) == null) {
            style.addSource(GeoJsonSource(SRC_BUOY_LINKS, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        if (style.getLayer(LYR_BUOY_LINKS) == null) {
            val layer = LineLayer(LYR_BUOY_LINKS, SRC_BUOY_LINKS).withProperties(
                PropertyFactory.lineColor("#FFFFFF"),
                PropertyFactory.lineWidth(1.6f),
                PropertyFactory.lineOpacity(0.90f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            )
            addOrPlaceAboveAnchor(style, layer, LAYER_CUSTOM_ANCHOR)
            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }


    /* =========================
   * Divers (positions + labels)
   * ========================= */

    private fun ensureDiverSourceAndLayer() {
        // Source
        if (style.getSource("uwis-divers") == null) {
            // Source and circle layer use the uwis-divers id that applyAcousticDiverInfo and
            // onAliasUpdated push features to.
            style.addSource(GeoJsonSource("uwis-divers", FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        // Circle-Layer
        var circle = style.getLayer("uwis-divers-circles")
        // A layer with this id that is not a CircleLayer is removed and recreated. An existing
        // circle layer gets its base properties re-applied, while updateDiverStyles later sets the
        // per-diver stroke colors.
        if (circle !is CircleLayer) {
            circle?.let {
                try { safeRemoveLayer(style, it) } catch (_: Throwable) {}
            }
            circle = CircleLayer("uwis-divers-circles", "uwis-divers").withProperties(
                PropertyFactory.circleRadius(10f),
                PropertyFactory.circleColor(BRAND_YELLOW),
                PropertyFactory.circleOpacity(reliableOpacityExpr()),
                PropertyFactory.circleStrokeWidth(3f)
            )
            addOrPlaceAboveAnchor(style, circle, "uwis-custom-anchor-lyr")
        } else {
            circle.setProperties(
                PropertyFactory.circleRadius(10f),
                PropertyFactory.circleColor(BRAND_YELLOW),
                PropertyFactory.circleOpacity(reliableOpacityExpr()),
                PropertyFactory.circleStrokeWidth(3f)
            )
        }

        // Nummern-Layer (über dem Kreis)
        ensureDiverNumberLayer()

        // >>> Tiefen-Layer (Symbol), rechts neben der Nummer
        ensureDiverDepthLayer()

        LayerOrchestrator.requestNormalizeUwis(style)
    }


    /**
     * The image name is built inside the style expression as uwis-num- followed by diver_id, so a
     * diver's number only shows once ensureNumberImage has added that image.
     */
    private fun ensureDiverNumberLayer() {
        if (style.getLayer("uwis-divers-num") == null) {

            val id = Expression.get("diver_id")
            val iconImageExpr = Expression.concat(Expression.literal("uwis-num-"), Expression.toString(id))
            val sym = SymbolLayer("uwis-divers-num", "uwis-divers")
                .withProperties(
                    PropertyFactory.iconImage(iconImageExpr),
                    PropertyFactory.iconSize(1.0f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                    PropertyFactory.iconOpacity(reliableOpacityExpr())
                )

            addOrPlaceAboveAnchor(style, sym, "uwis-custom-anchor-lyr")
            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }

    /** Registers the "uwis-num-<id>" icon the diver-number layer shows, if the style lacks it. */
    private fun ensureNumberImage(diverId: Int) {
        val imageName = "$IMG_NUM_PREFIX$diverId"
        if (style.getImage(imageName) != null) return

        val text = diverId.toString()
        // A 48-px square with bold black text: 30 px for one digit, 26 px for more. The baseline
        // is shifted by half of ascent plus descent to center the text vertically.
        val sizePx = 48
        val pText = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = if (text.length == 1) 30f else 26f
            typeface = Typeface.DEFAULT_BOLD
        }
        val fm = pText.fontMetrics
        val cx = sizePx / 2f
        val cy = sizePx / 2f - (fm.ascent + fm.descent) / 2f

        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawText(text, cx, cy, pText)

        style.addImage(imageName, bmp, /* sdf = */ false)
    }

    /** Hat die Boje (master | s1 | s2) im Setup feste Koordinaten? */
    private fun hasFixedCoordinatesForBuoy(tag: String): Boolean {
        // With no stored setup, the buoy is treated as not fixed. It counts as fixed only when
        // both its longitude and its latitude are stored.
        val m = SetupStore.loadMasterModel(appCtx) ?: return false
        return when (tag) {
            "master" -> m.longitudeMaster != null && m.latitudeMaster != null
            "s1"     -> m.longitudeSlave1  != null && m.latitudeSlave1  != null
            "s2"     -> m.longitudeSlave2  != null && m.latitudeSlave2  != null
            else     -> false
        }
    }


    /**
     * Rejects null, NaN and out-of-range values; infinities also fail the range checks. Example:
     * (181.0, 10.0) and (10.0, -90.5) are rejected, while (-180.0, 90.0) passes because both
     * ranges are inclusive.
     */
    private fun isValidLonLat(lon: Double?, lat: Double?): Boolean {
        if (lon == null || lat == null) return false
        if (lon.isNaN() || lat.isNaN()) return false
        if (lon.isInfinite()) return false
        // WGS84 grobe Grenzen
        if (lon !in -180.0..180.0) return false
        if (lat !in -90.0..90.0) return false
        return true
    }

    /** Autofit erlauben? Einmal freigegeben sofort, sonst erst 5s Ruhe nach letzter Gestik. */
    private fun mayAutoFit(): Boolean {
        // The one-shot pass is consumed by the first check that sees it, even when there turn out
        // to be no points to fit.
        if (allowNextAutoFit) {   // einmalige Freigabe darf sofort rein
            allowNextAutoFit = false
            return true
        }
        if (!autoFitEnabled) return false
        // Example: a gesture at time t blocks fits until after t+5000 ms. A check at exactly
        // t+5000 is still blocked, because the test is strictly greater.
        val now = System.currentTimeMillis()
        return (now - lastUserGestureAt) > SUPPRESS_AUTOFIT_MS  // 5 Sekunden Ruhe nach Touch
    }

    // ---- BOUEES: Symbol-Layer ----
    private fun ensureBuoyLabelLayer() {
        // reliable >= 1 → 0.95, sonst 0.3
        val reliable = Expression.toNumber(Expression.get("reliable"))
        // Same step as reliableOpacityExpr. An existing layer gets only its icon image and opacity
        // re-applied.
        val opacity = Expression.step(reliable, Expression.literal(0.3f), Expression.literal(1.0f), Expression.literal(0.95f))

        val existing = style.getLayer("uwis-buoys-labels") as? SymbolLayer
        if (existing == null) {
            val sym = SymbolLayer("uwis-buoys-labels", "uwis-buoys").withProperties(
                // Icon aus Feature-Property "label_key" ⇒ Bildname "uwis-buoy-M" | "uwis-buoy-S1" | "uwis-buoy-S2"
                PropertyFactory.iconImage(Expression.get("label_key")),
                PropertyFactory.iconSize(1.0f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                PropertyFactory.iconOpacity(opacity)
            )
            addOrPlaceAboveAnchor(style, sym, "uwis-custom-anchor-lyr")
            LayerOrchestrator.requestNormalizeUwis(style)
            return
        }
        existing.setProperties(
            PropertyFactory.iconImage(Expression.get("label_key")),
            PropertyFactory.iconOpacity(opacity)
        )
    }

    /** Backt und registriert die Buoy-Symbole einmal: M, S1, S2 */
    private fun ensureBuoyLabelImages() {
        // reguläre
        ensureBuoyLabelImage("M",  fixed = false)
        // These six names cover every label key onBuoyStatus builds, since it only uses the tags
        // master, s1 and s2.
        ensureBuoyLabelImage("S1", fixed = false)
        ensureBuoyLabelImage("S2", fixed = false)
        // feste (mit Dreieck oben-rechts)
        ensureBuoyLabelImage("M",  fixed = true)
        ensureBuoyLabelImage("S1", fixed = true)
        ensureBuoyLabelImage("S2", fixed = true)
    }

    /** Einzelnes Label rendern und im Style registrieren. fixed=true → Dreieck oben rechts mit in die Bitmap backen. */
    private fun ensureBuoyLabelImage(text: String, fixed: Boolean) {
        // Bildname: "uwis-buoy-$text" bzw. "uwis-buoy-$text-fixed"
        val imageName = if (fixed) "uwis-buoy-$text-fixed" else "uwis-buoy-$text"
        // Existing images are kept, so a change to this drawing code only shows under new image
        // names or in a fresh style.
        if (style.getImage(imageName) != null) return

        // Parameter
        val sizePx = 48
        val cornerR = 18f
        val txtCol = Color.WHITE

        // Paint Text
        val pText = Paint().apply {
            isAntiAlias = true
            color = txtCol
            textAlign = Paint.Align.CENTER
            textSize = if (text.length == 1) 30f else 26f
            // leichte Kontur (Shadow)
            setShadowLayer(4f, 0f, 0f, Color.parseColor("#660000"))
        }
        // vertikal zentrieren
        val fm = pText.fontMetrics
        val cx = sizePx / 2f
        val cy = sizePx / 2f - (fm.ascent + fm.descent) / 2f

        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val cnv = Canvas(bmp)

        // Buchstabe
        cnv.drawText(text, cx, cy, pText)

        // Dreieck oben rechts (optional, dauerhaft in der Bitmap)
        if (fixed) {
            val triFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(BRAND_YELLOW)
                style = Paint.Style.FILL
            }
            val triStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
            }
            // The triangle's points are (46,2), (30,2) and (46,18) in the 48-px bitmap: a right
            // triangle tucked into the top-right corner.
            val tri = Path().apply {
                moveTo((sizePx - 2).toFloat(), 2f)
                lineTo(sizePx - cornerR, 2f)
                lineTo((sizePx - 2).toFloat(), cornerR)
                close()
            }
            cnv.drawPath(tri, triFill)
            cnv.drawPath(tri, triStroke)
        }

        style.addImage(imageName, bmp, /* sdf = */ false)
    }

    /** Backt ein halbtransparentes Bouée-Icon (Edit-Variante) mit Ring. */
    private fun ensureEditBuoyLabelImage(text: String, fixed: Boolean) {
        // Faded variant of the buoy label: text at alpha 170 of 255, a ring of radius 21 at alpha
        // 110 around the text center, and the corner triangle at alpha 180 when fixed. The
        // uwis-edit-buoy- prefix keeps these names apart from the normal buoy images.
        val imageName = if (fixed) "uwis-edit-buoy-$text-fixed" else "uwis-edit-buoy-$text"
        if (style.getImage(imageName) != null) return

        val sizePx = 48
        val pText = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            alpha = 170 // ~67 % Deckkraft
            textAlign = Paint.Align.CENTER
            textSize = if (text.length == 1) 30f else 26f
            setShadowLayer(4f, 0f, 0f, Color.parseColor("#660000"))
        }
        val pRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = 110 // ~43 % Deckkraft
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }

        val fm = pText.fontMetrics
        val cx = sizePx / 2f
        val cy = sizePx / 2f - (fm.ascent + fm.descent) / 2f

        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val cnv = Canvas(bmp)

        // dezenter Ring um den Text
        cnv.drawCircle(cx, cy, 21f, pRing)
        cnv.drawText(text, cx, cy, pText)

        if (fixed) {
            val triFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(BRAND_YELLOW)
                alpha = 180
                style = Paint.Style.FILL
            }
            val triStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                alpha = 180
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
            }
            val cornerR = 18f
            val tri = Path().apply {
                moveTo((sizePx - 2).toFloat(), 2f)
                lineTo(sizePx - cornerR, 2f)
                lineTo((sizePx - 2).toFloat(), cornerR)
                close()
            }
            cnv.drawPath(tri, triFill)
            cnv.drawPath(tri, triStroke)
        }

        style.addImage(imageName, bmp, /* sdf = */ false)
    }

    /**  Diver-Tiefenlabel als Symbol rechts neben der Nummer */
    private fun ensureDiverDepthLayer() {
        // Shows each marker's depth_key image 32 px to the right of the point. The offset is
        // measured in screen space, so it stays to the right when the map rotates, and the image
        // is dimmed by the same reliable step as the circle.
        if (style.getLayer("uwis-divers-depth") == null) {
            val sym = SymbolLayer("uwis-divers-depth", "uwis-divers")
                .withProperties(
                    PropertyFactory.iconImage(Expression.get("depth_key")),
                    PropertyFactory.iconSize(1.06f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                    PropertyFactory.iconTranslate(arrayOf(32f, 0f)),
                    PropertyFactory.iconTranslateAnchor(Property.ICON_TRANSLATE_ANCHOR_VIEWPORT),
                    PropertyFactory.iconOpacity(reliableOpacityExpr())
                )
            addOrPlaceAboveAnchor(style, sym, "uwis-custom-anchor-lyr")

            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }

    /** Eindeutiger Bild-Schlüssel für (alias, depthText). */
    private fun depthImageKey(depthText: String, alias: String?): String {
        // Example: alias Alpha123 with text 3.4 m gives uwis-depth-Alpha1|3.4 m; with no alias the
        // key is uwis-depth-|3.4 m.
        val a = alias?.trim()?.take(6).orEmpty()  // gleiche Limitierung wie im Icon
        return "uwis-depth-$a|$depthText"
    }

    /**
     * Backt ein Bitmap mit 1–2 Zeilen (ein vorhandenes Bild gleichen Schlüssels wird ersetzt):
     *  - Zeile 1: Alias/Node (optional, max. 6 Zeichen)
     *  - Zeile 2: Tiefentext
     * Schwarz, mit weißer Kontur. Ganz ohne Hintergrund.
     */
    private fun ensureDepthImage(depthText: String, alias: String?) {
        // Unlike the other image builders, this one removes any image under the key and draws it
        // again, so every diver update rebuilds the bitmap even when the text has not changed.
        val key = depthImageKey(depthText, alias)
        try { if (style.getImage(key) != null) style.removeImage(key) } catch (_: Throwable) {}

        val a = alias?.trim()?.take(6).orEmpty()

        val pFill = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = 36f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setShadowLayer(0f, 0f, 0f, 0)
        }
        val pStroke = Paint(pFill).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            color = Color.WHITE
            setShadowLayer(0f, 0f, 0f, 0)
        }

        // Größen berechnen – falls kein Alias: nur 1 Zeile
        val m1 = Paint(pFill)
        val w1 = if (a.isEmpty()) 0f else m1.measureText(a)
        val w2 = m1.measureText(depthText)
        val contentW = max(w1, w2)
        val fm = pFill.fontMetrics
        val lineH = fm.descent - fm.ascent
        val lines = if (a.isEmpty()) 1 else 2
        val padPx = 8f
        // Height is twice the padding plus one line, or two lines and a 2-px gap. Width is the
        // wider text plus padding, but at least 1.6 times the height, so short labels keep a
        // minimum width.
        val heightPx = (padPx + (if (lines == 1) lineH else (2 * lineH + 2f)) + padPx).toInt()
        val widthPx = (contentW + padPx + padPx).toInt().coerceAtLeast((heightPx * 1.6f).toInt())

        // Baseline-Positionen
        val cx = widthPx / 2f
        val cy = heightPx / 2f
        // A single line is centered vertically. With two lines, the alias sits on the first
        // baseline just below the top padding, and the depth sits one line height plus 2 px lower.
        val line1Y = cy - (fm.ascent + fm.descent) / 2f
        val line2Y = padPx - fm.ascent + lineH + 2f

        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val cnv = Canvas(bmp)

        // The white stroke is drawn first and the black fill over it, giving black text with a
        // 4-px white outline.
        if (lines == 1) {
            // nur Tiefe
            cnv.drawText(depthText, cx, line1Y, pStroke)
            cnv.drawText(depthText, cx, line1Y, pFill)
        } else {
            // 2 Zeilen: Alias + Tiefe
            val baseline1Alias = padPx - fm.ascent
            cnv.drawText(a, cx, baseline1Alias, pStroke); cnv.drawText(a, cx, baseline1Alias, pFill)
            cnv.drawText(depthText, cx, line2Y, pStroke); cnv.drawText(depthText, cx, line2Y, pFill)
        }

        style.addImage(key, bmp, /* sdf = */ false)
    }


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


    // Builds (once per diver/color) the surface GPS marker: halo, numbered disc with dashed ring, and a "GPS" badge.
    private fun ensureSurfaceGpsImage(diverId: Int, color: String): String {
        // The key includes the diver id and color, so each diver gets its own image, and a color
        // change creates a new image instead of reusing an old bitmap.
        val key = "uwis-surface-gps-icon-v2-$diverId-$color"
        if (style.getImage(key) != null) return key
        // The 128×112 bitmap holds a fading halo of radius 48 around (64,56), a dark ring, a white
        // disc, a dashed ring in the diver's color with the diver number, and a rounded GPS badge
        // at the top right.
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
        bmp.density = android.util.DisplayMetrics.DENSITY_XHIGH
        style.addImage(key, bmp, false)
        return key
    }

    /**
     * Redraws every surface GPS point and trail segment from the surfaceGps state, creating both
     * sources and the track, circle and label layers if absent. Each diver with a current position
     * gets a point carrying its color, GPS icon name and a Surface depth label; each segment with
     * two or more points becomes a line. Normalization is requested only when a layer was added.
     */
    private fun renderSurfaceGps() {
        // Ensure sources & layers exist (idempotent).
        for (sid in listOf("uwis-surface-gps", "uwis-surface-gps-tracks")) {
            if (style.getSource(sid) == null) {
                style.addSource(GeoJsonSource(sid, FeatureCollection.fromFeatures(arrayOf<Feature>())))
            }
        }
        var layerAdded = false
        // The track layer is added first, then the circle, then the label, each above the anchor;
        // LayerOrchestrator's normalization settles the final order.
        if (addSurfaceGpsLayer(surfaceGpsTrackLyrId, SurfaceGpsTrackLayer("uwis-surface-gps-tracks"))) layerAdded = true
        if (addSurfaceGpsLayer(surfaceGpsLyrId, SurfaceGpsCircleLayer("uwis-surface-gps"))) layerAdded = true
        if (addSurfaceGpsLayer(surfaceGpsLabelLyrId, SurfaceGpsLabelLayer("uwis-surface-gps"))) layerAdded = true

        // Build dot points + tracks from the surface GPS state.
        val ptFeatures = mutableListOf<Feature>()
        val trFeatures = mutableListOf<Feature>()
        for ((id, trail) in surfaceGps.divers) {
            val color = colorForDiver(id)
            val cur = trail.current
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
            for (seg in trail.segments) {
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

        if (layerAdded) {
            LayerOrchestrator.requestNormalizeUwis(style)
        }
    }

    /**
     * The factory runs only when the layer is missing. The returned flag tells renderSurfaceGps
     * whether normalization is needed.
     */
    private fun addSurfaceGpsLayer(id: String, make: () -> Layer): Boolean {
        if (style.getLayer(id) != null) return false
        addOrPlaceAboveAnchor(style, make(), anchorLayerId)
        return true
    }

    /**
     * A 5-wide white halo and a 3-wide core line share one source. The core's colors, gradient and
     * dashes are set later by updateDiverStyles.
     */
    private fun ensureDiverTracksSourceAndLayer() {
        if (style.getSource("uwis-diver-tracks") == null) {
            // line metrics: the core line's gradient runs along line-progress
            style.addSource(GeoJsonSource("uwis-diver-tracks", FeatureCollection.fromFeatures(arrayOf<Feature>()),
                GeoJsonOptions().withLineMetrics(true)))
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

    /**
     * ARGB int form of the diver's palette color, passed to the track logger.
     */
    private fun colorForDiverArgb(diverId: Int): Int = Color.parseColor(colorForDiver(diverId))

    /**
     * Creates the static-mark source, square image and two symbol layers if missing. One layer
     * draws the plain square at each point; the other draws each feature's label bitmap from
     * label_key, anchored at its left edge 8 units to the right.
     */
    private fun ensureStaticMarkSourcesAndLayers() {
        // Source
        if (style.getSource(staticMarksSourceId) == null) {
            style.addSource(GeoJsonSource(staticMarksSourceId, FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        // Icon image
        if (style.getImage("uwis-icon-static-square") == null) {
            style.addImage("uwis-icon-static-square", makeSquareIcon(appCtx, 8f))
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

    /**
     * Same structure as the static marks but with a round dot image and its own source, so the two
     * kinds are replaced and counted separately.
     */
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

    /**
     * Great-circle distance on a sphere of radius 6 371 000 m. Example: two points one millionth
     * of a degree of latitude apart are about 0.111 m apart.
     */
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
        // Clears surface trails and acoustic tracks but keeps markers and last good positions, so
        // the next reliable report starts a fresh track at the diver's current place. Runs on the
        // calling thread, unlike the posted updates.
        surfaceGps.clearTracks()
        renderSurfaceGps()
        trackPoints.clear()
        // Clear diver tracks source
        style.getSourceAs<GeoJsonSource>("uwis-diver-tracks")?.setGeoJson(FeatureCollection.fromFeatures(arrayOf<Feature>()))
        try { map.triggerRepaint() } catch (_: Throwable) {}
    }

/**
 * Example at density 2: the 8-dp icon is 16 px, the white outline is 3 px wide and centered 1.5 px
 * in, and the black fill is inset 2.2 px, so the fill overlaps the inner part of the outline.
 */
private fun makeSquareIcon(ctx: Context, sizeDp: Float): Bitmap {
    val dm = ctx.resources.displayMetrics
    val size = (sizeDp * dm.density).toInt().coerceAtLeast(6)
    val stroke = (1.5f * dm.density).coerceAtLeast(1f)  // white
    val fill = 0.7f + (stroke / 2f)                    // inner

    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)

    // outer white square
    p.style = Paint.Style.STROKE
    p.color = 0xFFFFFFFF.toInt()
    p.strokeWidth = stroke
    c.drawRect(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f, p)

    // inner black square
    p.style = Paint.Style.FILL
    p.color = 0xFF000000.toInt()
    c.drawRect(fill, fill, size - fill, size - fill, p)

    return bmp
}

/**
 * Key made of kind, alias cut to 12 characters, and depth text. A static mark named Reef at 12.7 m
 * gives markS|Reef|12 m.
 */
private fun markImageKey(isStatic: Boolean, alias: String?, depthText: String?): String =
    (if (isStatic) "markS|" else "markD|") +
            (alias ?: "").trim().take(12) + "|" +
            (depthText ?: "").trim()

// Build + register a Bitmap for the label (2-line when name+dep present)
private fun ensureMarkLabelImage(isStatic: Boolean, alias: String?, depthMeters: Double?): String {
    // Depth is truncated to whole meters, so 12.7 becomes 12 m and -0.5 becomes 0 m. A null depth
    // gives an empty depth line.
    val depText = depthMeters?.let { "${it.toInt()} m" } ?: ""
    val key = markImageKey(isStatic, alias, depText)
    // An existing key returns at once, so labels with the same text share one bitmap.
    if (style.getImage(key) != null) return key

    val dm = appCtx.resources.displayMetrics
    val padXpx = (4f * dm.density)
    val padYpx = (4f * dm.density)
    val textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, dm)
    val strokePx = 4f

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt(); textSize = textSizePx
        textAlign = Paint.Align.LEFT; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    val border = Paint(fill).apply { style = Paint.Style.STROKE; strokeWidth = strokePx; color = 0xFFFFFFFF.toInt() }

    val line1 = (alias ?: "").trim().take(12)
    val line2 = depText
    val fm = fill.fontMetrics
    val lineH = (fm.descent - fm.ascent)

    // With no alias, the depth is drawn as one vertically centered line; otherwise the alias goes
    // above the depth. An alias with a null depth still sizes for two lines and leaves the second
    // one empty.
    val linesCount = if (line1.isEmpty()) 1 else 2
    val maxTextW = maxOf(
        if (line1.isEmpty()) 0f else fill.measureText(line1),
        fill.measureText(line2)
    )
    // Size is the widest line plus 4 dp of padding on each side, but at least 2 px, so even an
    // empty label yields a valid bitmap.
    val wPx = (maxTextW + padXpx * 2f).toInt().coerceAtLeast(2)
    val hPx = (lineH * linesCount + padYpx * 2f).toInt().coerceAtLeast(2)

    val baseline1 = padYpx - fm.ascent
    val baseline2 = padYpx + lineH - fm.ascent
    val baselineSingle = (hPx / 2f) - (fm.ascent + fm.descent) / 2f

    val bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)

    if (linesCount == 1) {
        canvas.drawText(line2, padXpx, baselineSingle, border)
        canvas.drawText(line2, padXpx, baselineSingle, fill)
    } else {
        canvas.drawText(line1, padXpx, baseline1, border)
        canvas.drawText(line1, padXpx, baseline1, fill)
        canvas.drawText(line2, padXpx, baseline2, border)
        canvas.drawText(line2, padXpx, baseline2, fill)
    }

    style.addImage(key, bmp, /* sdf = */ false)
    return key
}

/**
 * Example at density 2: radius 8 px in a 16-px bitmap, a 3-px white outline of radius 6.5 and a
 * black fill of radius 4.5. That leaves about half a pixel between the fill and the inner edge of
 * the outline.
 */
private fun makeDotIcon(ctx: Context, diameterDp: Float = 8f): Bitmap {
    val dm = ctx.resources.displayMetrics
    val r = (diameterDp * dm.density) / 2f        // radius px
    val size = (2 * r).toInt().coerceAtLeast(6)   // bitmap edge
    val stroke = (1.5f * dm.density).coerceAtLeast(1f) // outline px
    val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()                // white outline for dark/light
        strokeWidth = stroke
    }
    c.drawCircle(r, r, r - stroke / 2f, p)
    // fill inner dot
    p.style = android.graphics.Paint.Style.FILL
    p.color = 0xFF000000.toInt()
    c.drawCircle(r, r, r - stroke - 0.5f, p)
    return bmp
}

/**
 * Does not start a fit itself. The next fitCameraToData that goes through mayAutoFit uses the pass
 * and clears it.
 */
fun allowOneTimeAutoFit() {
    // Lets the next auto-fit run once.
    allowNextAutoFit = true
}

/**
 * Redraws whatever shows the alias: the surface GPS layer if the diver is there, and the acoustic
 * marker's depth image under a new key built from its current depth text.
 */
private fun onAliasUpdated(diverId: Int) {
    if (surfaceGps.divers.containsKey(diverId)) {
        renderSurfaceGps()
    }
    val f = diverFeatures[diverId] ?: return
    val alias = DiverDirectory.getAlias(diverId)
    val depthText = f.getStringProperty("depth_label") ?: "--"
    val key = depthImageKey(depthText, alias)
    // ensure bitmap for the new label
    ensureDepthImage(depthText, alias)
    // update feature and push
    f.addStringProperty("depth_key", key)
    style.getSourceAs<GeoJsonSource>("uwis-divers")
        ?.setGeoJson(FeatureCollection.fromFeatures(diverFeatures.values.toTypedArray()))
    try { map.triggerRepaint() } catch (_: Throwable) {}
}


// Called by PacketRouter when a diver's setup (alias, unit serial) arrives
override fun onDiverSetup(info: PacketRouter.DiverSetup) {
    // Store alias
    DiverDirectory.setAlias(info.diverId, info.alias)
    DiverDirectory.setUnitSerial(info.diverId, info.unitSerial)
    // The directory is written on the calling thread and only the redraw is posted, so any label
    // built before the post runs already sees the new alias.
    ui.post { onAliasUpdated(info.diverId) }
}
/**
 * Undoes what init and setUserMarkUi set up: the overlay, the marks receiver, the PacketRouter
 * listener and the camera and long-press listeners. Style layers, sources and images stay in
 * place.
 */
fun dispose() {
    // Cleanup owned by MapController
    diverInfoOverlay?.dispose()
    diverInfoOverlay = null
    try { appCtx.unregisterReceiver(marksChangedReceiver) } catch (_: Throwable) {}
    PacketRouter.removeListener(this)
    removeMapListeners()
}

/**
 * Removes the camera and long-press listeners that init added. The edit-buoy tap listener is
 * removed by the pick-mode methods instead.
 */
private fun removeMapListeners() {
    cameraMoveStartedListener?.let { map.removeOnCameraMoveStartedListener(it) }
    mapLongClickListener?.let { map.removeOnMapLongClickListener(it) }
}
/**
 * Opacity step on the reliable property: values below 1, including a missing one, give 0.30, while
 * 1 and above give 0.95.
 */
private fun reliableOpacityExpr(): Expression =
    Expression.step(
        Expression.toNumber(Expression.get("reliable")),
        Expression.literal(0.30f),                 // if reliable < 1
        Expression.literal(1.00f),                 // stop at 1
        Expression.literal(0.95f)                  // if reliable >= 1
    )

/**
 * An Int's hashCode is the value itself, so the index is the absolute id modulo 9. Diver 1 gets
 * #44AA99, diver 10 wraps to the same color, and diver -2 gets #117733.
 */
internal fun colorForDiver(diverId: Int): String {
    val idx = abs(diverId.hashCode()) % DIVER_PALETTE.size
    return DIVER_PALETTE[idx]
}
/**
 * Moves a channel a quarter of the way toward 255: 136 becomes 165.
 */
private fun lightenChannel(value: Int): Int {
    val f = 0.25f
    return (value + ((255 - value) * f)).toInt().coerceIn(0, 255)
}
/**
 * Example: #88CCEE lightens to #A5D8F2. Alpha is not carried over.
 */
private fun lighten(hex: String): String {
    val c = Color.parseColor(hex)
    val r = lightenChannel(Color.red(c))
    val g = lightenChannel(Color.green(c))
    val b = lightenChannel(Color.blue(c))
    return "#%02X%02X%02X".format(r, g, b)
}
/**
 * Scales each channel by 1 minus the factor, with the factor clamped to 0..1. For example, #88CCEE
 * at 0.15 becomes #73ADCA.
 */
private fun darken(hex: String, factor: Float): String {
    val f = factor.coerceIn(0f, 1f)
    val c = Color.parseColor(hex)
    fun d(v: Int) = (v * (1f - f)).toInt().coerceIn(0, 255)
    return "#%02X%02X%02X".format(d(Color.red(c)), d(Color.green(c)), d(Color.blue(c)))
}
/**
 * Picks one of three dash patterns by id modulo 3: diver 3 gets 6-2, diver 4 gets 3-2 and diver 5
 * gets 1-1.
 */
private fun dashFor(diverId: Int): List<Float> {
    return when (kotlin.math.abs(diverId.hashCode()) % 3) {
        0 -> listOf(6f, 2f)
        1 -> listOf(3f, 2f)
        else -> listOf(1f, 1f)      // dotted-ish
    }
}

// Convert "#RRGGBB" or "#AARRGGBB" to an rgba(...) Expression
private fun exprColor(hex: String): Expression {
    // Alpha is scaled to 0..1: #88CCEE gives alpha 1.0, and #8088CCEE gives about 0.5.
    val c = Color.parseColor(hex)
    val a = Color.alpha(c) / 255.0
    return Expression.rgba(Color.red(c), Color.green(c), Color.blue(c), a)
}

// -----------------------------------------------------------------------------
// Import / Custom tracks
// -----------------------------------------------------------------------------

fun renderImportedTracks() {
    // Rebuilds all imported tracks from ImportedTracksStore. Every old import layer and source is
    // removed first; then each entry that has features gets a source and a line layer named by its
    // list index, placed below the custom anchor so live overlays draw on top. Color comes from
    // the first feature's stroke property, else from ColorUtil by index.
    val s = style
    LayerOrchestrator.ensureAnchors(s)
    // Remove old
    try {
        // Layers are removed before sources because a source that a layer still uses cannot be
        // removed. Errors are swallowed per id, so one failure does not stop the rest.
        s.layers.map { it.id }.filter { it.startsWith("uwis-import-lyr-") }.forEach {
            try { safeRemoveLayer(s, it) } catch (_: Throwable) {}
        }
        s.sources.map { it.id }.filter { it.startsWith("uwis-import-src-") }.forEach {
            try { s.removeSource(it) } catch (_: Throwable) {}
        }
    } catch (_: Throwable) {}

    // Add
    ImportedTracksStore.all().forEachIndexed { i, imp ->
        val srcId = "uwis-import-src-$i"
        val lyrId = "uwis-import-lyr-$i"
        val fc = imp.features
        // Empty imports are skipped but keep their index, so the next entry's ids still match its
        // position in the store.
        if (fc.features()?.isNotEmpty() != true) return@forEachIndexed

        try { s.removeSource(srcId) } catch (_: Throwable) {}
        s.addSource(GeoJsonSource(srcId, fc))

        val strokeColor = fc.features()?.firstOrNull()?.getStringProperty("stroke")
        val baseColor = ColorUtil.parseColorOrNull(strokeColor) ?: ColorUtil.colorForDiverId(i)
        val hex = ColorUtil.toHex(baseColor)

        val layer = LineLayer(lyrId, srcId).withProperties(
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            PropertyFactory.lineWidth(2f),
            PropertyFactory.lineColor(hex),
            PropertyFactory.lineOpacity(1.0f)
        )
        LayerOrchestrator.addOrPlaceBelow(s, layer, "uwis-custom-anchor-lyr")
    }

    LayerOrchestrator.requestNormalize(s)
    LayerOrchestrator.requestNormalizeUwis(s)
    runCatching { map.triggerRepaint() }
}

// -----------------------------------------------------------------------------
// Anchors
// -----------------------------------------------------------------------------
private fun isProtectedAnchor(id: String?): Boolean =
    id == "uwis-custom-anchor-lyr" || id == "uwis-basemap-anchor-lyr"


    /**
     * Input for setStaticMarks and the key for staticMarksById, so a repeated id replaces the
     * earlier mark.
     */
    data class StaticMark(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val alias: String?,
        val depthMeters: Double?
    )

    /**
     * One alarm shown on one diver. color is an ARGB int whose alpha updateAlertSource drops, and
     * expiresAtMs is wall-clock time compared against currentTimeMillis.
     */
    internal data class ActiveAlert(
        val alarmId: Int,
        val diverId: Int,
        var color: Int,
        var expiresAtMs: Long,
        var priority: Int
    )

    /**
     * Host activity and callbacks for the long-press dialog. When the activity is a
     * FragmentActivity, it also hosts the diver info overlay.
     */
    private data class UserMarkUi(
        val activity: Activity,
        val onSave: (UserMark) -> Unit,
        val onDelete: (Int) -> Unit
    )
}
