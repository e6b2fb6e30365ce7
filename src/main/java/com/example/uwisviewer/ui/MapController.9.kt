package com.example.uwisviewer.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.track.ImportedTracksStore
import com.example.uwisviewer.util.ColorUtil
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.PacketRouter
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import java.util.LinkedHashMap
import kotlin.math.abs

class MapController : PacketRouter.DiverPositionListener {
    // ---- Fields/state ----
    private lateinit var map: MapLibreMap
    private lateinit var style: Style
    private lateinit var appCtx: Context
    private val ui = Handler(Looper.getMainLooper())
    private var diverInfoOverlay: DiverInfoOverlay? = null

    companion object

private fun makeSquareIcon(ctx: Context, sizeDp: Float): Bitmap {
    val dm = ctx.resources.displayMetrics
    val px = (sizeDp * dm.density).toInt().coerceAtLeast(6)
    val stroke = (1.5f * dm.density).coerceAtLeast(1f)  // white
    val fill = 0.7f + (stroke / 2f)                    // inner
    val size = px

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

private fun markImageKey(isStation: Boolean, poiName: String?, depthText: String?): String =
    (if (isStation) "markS|" else "markD|") +
            (poiName ?: "").trim().take(12) + "|" +
            (depthText ?: "").trim()

// Build + register a Bitmap for the label (2-line when name+dep present)
private fun ensureMarkLabelImage(isStation: Boolean, poiName: String?, depBestM: Double?): String {
    val depText = depBestM?.let { "${it.toInt()} m" } ?: ""
    val key = markImageKey(isStation, poiName, depText)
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

    val line1 = (poiName ?: "").trim().take(12)
    val line2 = depText
    val fm = fill.fontMetrics
    val lineH = (fm.descent - fm.ascent)

    val linesCount = if (line1.isEmpty()) 1 else 2
    val maxTextW = maxOf(
        if (line1.isEmpty()) 0f else fill.measureText(line1),
        fill.measureText(line2)
    )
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

fun allowOneTimeAutoFit() {
    // Lets the next auto-fit run once.
    allowNextAutoFit = true
}
private var allowNextAutoFit = false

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

private val marksChangedReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        refreshUserMarksFromStore()
    }
}

private val surfaceGps: SurfaceGpsTrail = SurfaceGpsTrail()

private val diverFeatures = LinkedHashMap<Int, Feature>()
private val DIVER_PALETTE = listOf<String>(
)

// Called by PacketRouter when a diver's setup (alias, unit serial) arrives
override fun onDiverSetup(info: PacketRouter.DiverSetup) {
    // Store alias
    DiverDirectory.setAlias(info.diverId, info.alias)
    DiverDirectory.setUnitSerial(info.diverId, info.unitSerial)
    ui.post { onAliasUpdated(info.diverId) }
}
fun dispose() {
    // Cleanup owned by MapController
    diverInfoOverlay?.dispose()
    diverInfoOverlay = null
    try { appCtx.unregisterReceiver(marksChangedReceiver) } catch (_: Throwable) {}
    PacketRouter.removeListener(this)
}
private fun reliableOpacityExpr(): Expression =
    Expression.step(
        Expression.toNumber(Expression.get("reliable")),
        Expression.literal(0.30f),                 // if reliable < 1
        Expression.literal(1.00f),                 // stop at 1
        Expression.literal(0.95f)                  // if reliable >= 1
    )

internal fun colorForDiver(diverId: Int): String {
    val idx = abs(diverId.hashCode()) % DIVER_PALETTE.size
    return DIVER_PALETTE[idx]
}
private fun lightenChannel(value: Int): Int {
    val f = 0.25f
    return (value + ((255 - value) * f)).toInt().coerceIn(0, 255)
}
private fun lighten(hex: String): String {
    val c = Color.parseColor(hex)
    val r = lightenChannel(Color.red(c))
    val g = lightenChannel(Color.green(c))
    val b = lightenChannel(Color.blue(c))
    return "#%02X%02X%02X".format(r, g, b)
}
private fun darken(hex: String, factor: Float): String {
    val f = factor.coerceIn(0f, 1f)
    val c = Color.parseColor(hex)
    fun d(v: Int) = (v * (1f - f)).toInt().coerceIn(0, 255)
    return "#%02X%02X%02X".format(d(Color.red(c)), d(Color.green(c)), d(Color.blue(c)))
}
private fun dashFor(diverId: Int): List<Float> {
    return when (kotlin.math.abs(diverId.hashCode()) % 3) {
        0 -> listOf(6f, 2f)
        1 -> listOf(3f, 2f)
        else -> listOf(1f, 1f)      // dotted-ish
    }
}

// Convert "#RRGGBB" or "#AARRGGBB" to an rgba(...) Expression
private fun exprColor(hex: String): Expression {
    val c = Color.parseColor(hex)
    val a = Color.alpha(c) / 255.0
    return Expression.rgba(Color.red(c), Color.green(c), Color.blue(c), a)
}

// -----------------------------------------------------------------------------
// Import / Custom tracks
// -----------------------------------------------------------------------------

fun renderImportedTracks() {
    val s = style
    LayerOrchestrator.ensureAnchors(s)
    // Remove old
    try {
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
        if (fc.features()?.isNotEmpty() != true) return@forEachIndexed

        try { s.removeSource(srcId) } catch (_: Throwable) {}
        s.addSource(GeoJsonSource(srcId, fc))

        val props = fc.features()?.firstOrNull()?.getStringProperty("stroke")
        val baseColor = ColorUtil.parseColorOrNull(props) ?: ColorUtil.colorForDiverId(i)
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

}
