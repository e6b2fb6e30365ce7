/*
 * Draws heading arrows and degree labels for live diver positions on a MapLibre map, and opens a
 * per-diver details dialog when a diver symbol is tapped. render() rebuilds two GeoJSON sources,
 * one for acoustic and one for surface GPS positions, from the shared DiverDetailsState, then
 * refreshes any open dialog; it runs at construction and whenever the direction preference
 * changes. A map click looks up the rendered diver layers, takes the first feature with a diver_id
 * and opens the dialog keyed by id and position source. While the dialog is open, a one-second
 * handler tick rebuilds its text, and dismissing it clears every dialog field. dispose() detaches
 * the click and preference listeners.
 */
package com.example.uwisviewer.ui

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.track.DiverSessionStats
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.DiverPositionSource

import java.util.Locale

import kotlin.math.roundToInt

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Owns diver map-heading symbols and the opaque details dialog. Heading symbols
 * attach only to live markers; stale markers that intentionally retain their old
 * appearance do not receive a misleading movement direction.
 */
internal class DiverInfoOverlay(
    private val activity: FragmentActivity,
    private val map: MapLibreMap,
    private val state: DiverDetailsState,
    private val ignoreClicks: () -> Boolean,
    private val colorFor: (Int) -> String,
    private val alarms: (Int) -> String
) {
    /**
     * Read by render for the direction toggle; the same instance is used to register and
     * unregister prefListener.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    /**
     * Bound to the main looper, so the tick runs on the UI thread where the dialog views are
     * updated.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val yellow = Color.rgb(255, 210, 0)
    /**
     * Set in show after the dialog is displayed and cleared by its dismiss listener; tick keeps
     * rescheduling only while this is non-null.
     */
    private var dialog: AlertDialog? = null
    /**
     * Diver whose details are shown; refreshDialog returns immediately while this is null.
     */
    private var selected: DiverDetailsState.Key? = null
    private var title: TextView? = null
    private var body: TextView? = null
    private var resetButton: Button? = null
    private var resetConfirmation: AlertDialog? = null

    /**
     * Kept in a field so dispose can unregister the same listener instance; changes to any other
     * key are ignored.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "pref_show_diver_direction") render()
        }

    /**
     * Reschedules itself only while a dialog exists; the dismiss listener also removes pending
     * callbacks, which ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() {
            refreshDialog()
            if (dialog != null) handler.postDelayed(this, 1000)
        }
    }

    /**
     * Returning false leaves the click to other map listeners; true consumes it once a diver
     * feature is found.
     */
    private val click = MapLibreMap.OnMapClickListener { point ->
        if (ignoreClicks()) return@OnMapClickListener false
        val screen = map.projection.toScreenLocation(point)
        // Hit box is 18 dp on each side of the tap, e.g. density 2 gives 36 px per side and a 72
        // by 72 px query rectangle.
        val pad = 18 * activity.resources.displayMetrics.density
        val features = map.queryRenderedFeatures(
            RectF(screen.x - pad, screen.y - pad, screen.x + pad, screen.y + pad),
            "uwis-divers-circles", "uwis-divers-num", "uwis-divers-depth",
            "uwis-surface-gps-circle", "uwis-surface-gps-label"
        )
        // Features from these layers without a diver_id are skipped, and the first one that has it
        // wins.
        val feature = features.firstOrNull { it.hasProperty("diver_id") }
            ?: return@OnMapClickListener false
        // A gps_icon property marks surface GPS features; every other diver feature is treated as
        // acoustic.
        val source = if (feature.hasProperty("gps_icon")) DiverPositionSource.SURFACE_GPS
        else DiverPositionSource.ACOUSTIC
        show(DiverDetailsState.Key(feature.getNumberProperty("diver_id").toInt(), source))
        true
    }

    init {
        map.addOnMapClickListener(click)
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
        // Initial draw; render returns early if the map style is not loaded yet.
        render()
    }

    /**
     * Each call replaces the full feature set of both heading sources, so it is safe to call
     * repeatedly for the same state.
     */
    fun render() {
        val style = map.style ?: return
        val enabled = prefs.getBoolean("pref_show_diver_direction", false)
        var added = false
        listOf(
            "acoustic" to DiverPositionSource.ACOUSTIC,
            "gps" to DiverPositionSource.SURFACE_GPS
        ).forEach { (suffix, source) ->
            val sourceId = "uwis-heading-$suffix"
            // Sources and layers are created on first use and reused later, so later calls only
            // swap the GeoJSON data.
            if (style.getSource(sourceId) == null) style.addSource(GeoJsonSource(sourceId))
            val arrow = "$sourceId-arrow"
            val degrees = "$sourceId-degrees"
            // Records whether any layer was created in this pass, so layer ordering is requested
            // only then.
            if (style.getLayer(arrow) == null || style.getLayer(degrees) == null) added = true
            if (style.getLayer(arrow) == null) {
                // Image name and rotation come from each feature's properties; map alignment turns
                // the arrow with the map, and overlap is allowed so collisions never hide it.
                style.addLayer(SymbolLayer(arrow, sourceId).withProperties(
                    PropertyFactory.iconImage(Expression.get("arrow")),
                    PropertyFactory.iconRotate(Expression.get("heading")),
                    PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                    PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                ))
            }
            if (style.getLayer(degrees) == null) {
                // Degree label is anchored on its left edge and shifted 24 by 30 from the point,
                // placing it beside the arrow.
                style.addLayer(SymbolLayer(degrees, sourceId).withProperties(
                    PropertyFactory.iconImage(Expression.get("degrees")),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_LEFT),
                    PropertyFactory.iconTranslate(arrayOf(24f, 30f)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                ))
            }
            // When the preference is off, an empty list clears both sources while the layers stay
            // in the style.
            val features = if (!enabled) emptyList() else state.entries.mapNotNull { (key, entry) ->
                val fix = entry.fix
                val heading = entry.heading
                // Only current entries of this pass's source that have both a fix and a heading
                // get a symbol, so stale markers show no direction.
                if (key.source != source || !entry.current || fix == null || heading == null) return@mapNotNull null
                val arrowImage = "heading-arrow-${colorFor(key.id)}"
                // Arrow images are shared per colour string and drawn only the first time that
                // colour is seen.
                if (style.getImage(arrowImage) == null) {
                    style.addImage(arrowImage, arrowBitmap(colorFor(key.id)), false)
                }
                // Name is fixed per source and diver, and the bitmap is drawn again on every
                // render so the label follows the latest heading.
                val degreeImage = "heading-degrees-${suffix}-${key.id}"
                style.addImage(degreeImage, degreeBitmap(heading), false)
                Feature.fromGeometry(Point.fromLngLat(fix.lon, fix.lat)).apply {
                    addNumberProperty("heading", heading)
                    addStringProperty("arrow", arrowImage)
                    addStringProperty("degrees", degreeImage)
                }
            }
            (style.getSourceAs<GeoJsonSource>(sourceId))?.setGeoJson(
                FeatureCollection.fromFeatures(features)
            )
        }
        if (added) LayerOrchestrator.requestNormalizeUwis(style)
        // Keeps an open dialog in step with the state just drawn.
        refreshDialog()
    }

    /**
     * Builds a 144 px square upward arrow, a shaft from y 43 to 9 with a head at the top, so
     * iconRotate turns it clockwise from pointing up.
     */
    private fun arrowBitmap(color: String): Bitmap {
        val size = 144
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also {
            it.density = android.util.DisplayMetrics.DENSITY_XHIGH
            val canvas = Canvas(it)
            val path = Path().apply {
                moveTo(72f, 43f); lineTo(72f, 9f)
                moveTo(59f, 23f); lineTo(72f, 9f); lineTo(85f, 23f)
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            // Same path stroked three times with shrinking widths, 12 white, 8 black and 4 in the
            // diver colour, giving a coloured line with a dark and light outline; parseColor
            // throws on an unparseable colour string.
            listOf(12f to Color.WHITE, 8f to Color.BLACK, 4f to Color.parseColor(color)).forEach { (width, c) ->
                paint.strokeWidth = width
                paint.color = c
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * Rounds before taking the remainder, e.g. 359.6 rounds to 360 and prints as 0°.
     */
    private fun degrees(h: Double) = "${h.roundToInt() % 360}°"

    /**
     * The text is stroked in white with width 5 and then filled in black at the same baseline,
     * producing a halo that reads on any map background.
     */
    private fun degreeBitmap(h: Double): Bitmap {
        val width = 120
        val height = 44
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            it.density = android.util.DisplayMetrics.DENSITY_XHIGH
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 28f
                typeface = Typeface.DEFAULT_BOLD
            }
            val canvas = Canvas(it)
            val text = degrees(h)
            paint.color = Color.WHITE
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            canvas.drawText(text, 4f, 32f, paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK
            canvas.drawText(text, 4f, 32f, paint)
        }
    }

    /**
     * Any open dialog is dismissed first, so only one details dialog is shown at a time.
     */
    private fun show(key: DiverDetailsState.Key) {
        dialog?.dismiss()
        selected = key
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 16.dp, 20.dp, 12.dp)
            setBackgroundColor(Color.rgb(18, 20, 23))
        }
        title = TextView(activity).apply {
            textSize = 21f
            setTextColor(yellow)
            setPadding(0, 0, 0, 12.dp)
        }.also(root::addView)
        body = TextView(activity).apply {
            textSize = 17f
            setTextColor(Color.WHITE)
            setLineSpacing(6.dp.toFloat(), 1f)
        }.also(root::addView)
        val alarm = Button(activity).apply {
            text = "Send alarm"
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(yellow)
        }
        // Full-width alarm button, 52 dp tall, with 16 dp above it.
        root.addView(alarm, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            52.dp
        ).apply { topMargin = 16.dp })
        val close = Button(activity).apply { text = "Close"; setTextColor(yellow) }
        root.addView(close)
        Button(activity).apply {
            text = "Reset dive time and distance"
            setTextColor(yellow)
            minHeight = 52.dp
            setOnClickListener { confirmReset(key.id) }
        }.also {
            resetButton = it
            // Inserted at the Close button's index, so it sits directly above Close.
            root.addView(it, root.indexOfChild(close))
        }
        val d = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(root) })
            .create()
        // Clears the confirmation, the tick and all view references, so refreshDialog and
        // confirmReset stop touching dismissed views.
        d.setOnDismissListener {
            resetConfirmation?.dismiss()
            resetConfirmation = null
            resetButton = null
            handler.removeCallbacks(tick)
            dialog = null
            selected = null
            title = null
            body = null
        }
        close.setOnClickListener { d.dismiss() }
        alarm.setOnClickListener {
            d.dismiss()
            // DialogFragment.show commits a transaction, which throws after the activity state is
            // saved, so the alarm dialog is skipped then.
            if (!activity.supportFragmentManager.isStateSaved) {
                SendAlarmDialogFragment.newInstance(key.id)
                    .show(activity.supportFragmentManager, "SendAlarmDialog")
            }
        }
        d.show()
        dialog = d
        // Fills the text at once instead of waiting for the first tick, which follows one second
        // later.
        refreshDialog()
        handler.postDelayed(tick, 1000)
    }

    /**
     * Converts dp to whole pixels, e.g. 16.dp at density 2.625 gives 42.
     */
    private val Int.dp get() = (this * activity.resources.displayMetrics.density).roundToInt()

    private fun refreshDialog() {
        val key = selected ?: return
        val stats = DiverSessionStats.snapshot(key.id)
        // Reset is allowed only while session stats exist for this diver.
        resetButton?.isEnabled = stats != null
        val entry = state.entries[key]
        val fix = entry?.fix
        title?.text = "${DiverDirectory.getAlias(key.id) ?: "Diver"} · ID ${key.id}"
        // The dialog labels the source from its key, not from the entry, so it stays correct when
        // the entry is missing.
        val source = if (key.source == DiverPositionSource.SURFACE_GPS) "Surface GPS"
        else "Acoustic"
        body?.text = buildString {
            DiverDirectory.getUnitSerial(key.id)?.let { appendLine("Serial: $it") }
            appendLine("Dive time: ${stats?.timeText() ?: "—"}")
            appendLine("Distance: ${stats?.distanceText() ?: "—"}")
            appendLine("Position source: $source")
            appendLine(if (entry?.current == true) "Status: Valid at last update"
            else "Status: Last known position")
            if (fix == null) {
                appendLine("Position details unavailable until the next update.")
            } else {
                // Locale.US keeps a decimal point in coordinates whatever the device locale.
                appendLine("Latitude: %.7f\nLongitude: %.7f".format(Locale.US, fix.lat, fix.lon))
                if (key.source == DiverPositionSource.ACOUSTIC) {
                    // Depth is shown only for acoustic positions and is labelled as last depth
                    // once the entry is no longer current.
                    val label = if (entry?.current == true) "Depth" else "Last depth"
                    appendLine("$label: ${fix.depth?.let { "%.1f m".format(Locale.US, it) } ?: "—"}")
                }
                // Whole seconds since the fix, clamped at zero; receivedAt is subtracted from
                // elapsedRealtime, so both are read on that clock, e.g. 2500 ms gives 2 s.
                val age = ((SystemClock.elapsedRealtime() - fix.receivedAt) / 1000).coerceAtLeast(0)
                appendLine("Last valid position received: $age s ago")
                val movementLabel = if (entry?.current == true) "Movement direction" else "Last movement direction"
                appendLine("$movementLabel: ${entry?.heading?.let { degrees(it) + " T" } ?: "—"}")
            }
            // An empty or whitespace-only alarm string is shown as None.
            val alarmText = alarms(key.id).ifBlank { "None" }
            append("Active alarm: $alarmText")
        }
    }

    /**
     * Allows one confirmation at a time and none once the stats are gone, such as after a reset
     * elsewhere.
     */
    private fun confirmReset(id: Int) {
        if (resetConfirmation != null || DiverSessionStats.snapshot(id) == null) return
        val scale = activity.resources.displayMetrics.density
        val message = TextView(activity).apply {
            text = "Reset dive time and distance for ${DiverDirectory.getAlias(id) ?: "Diver"} " +
                "(ID $id)?\n\n" +
                "The timer will restart from 00:00:00 and distance from zero.\n\n" +
                "This changes only Viewer's displayed counters. Saved tracks and logs are unchanged."
            textSize = 17f
            setTextColor(Color.WHITE)
            setPadding((20 * scale).roundToInt(), (20 * scale).roundToInt(),
                (20 * scale).roundToInt(), (20 * scale).roundToInt())
            setBackgroundColor(Color.rgb(18, 20, 23))
        }
        resetConfirmation = AlertDialog.Builder(activity)
            .setView(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Reset") { _, _ ->
                DiverSessionStats.reset(id)
                refreshDialog()
            }
            .create().also { confirmation ->
                confirmation.setOnDismissListener { resetConfirmation = null }
                confirmation.show()
                // Window and button styling run after show, because AlertDialog buttons exist only
                // once the dialog is created.
                confirmation.window?.setBackgroundDrawable(
                    ColorDrawable(Color.rgb(18, 20, 23))
                )
                listOf(
                    AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_POSITIVE
                ).forEach {
                    confirmation.getButton(it).apply {
                        setTextColor(yellow)
                        minHeight = (52 * scale).roundToInt()
                    }
                }
            }
    }

    /**
     * Closes the details dialog and detaches both listeners; the heading sources and layers stay
     * in the style.
     */
    fun dispose() {
        dialog?.dismiss()
        handler.removeCallbacks(tick)
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        map.removeOnMapClickListener(click)
    }
}
