package com.example.uwisviewer.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.SetupStore
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import kotlin.math.max

class MapController :
    PacketRouter.DiverPositionListener {

    private lateinit var style: Style

    private lateinit var appCtx: Context

    // Auto-fit handling
    private var autoFitEnabled: Boolean = false
    private var allowNextAutoFit: Boolean = false
    private var lastUserGestureAt: Long = 0L

    /* =========================
   * Divers (positions + labels)
   * ========================= */

    private fun ensureDiverSourceAndLayer() {
        // Source
        if (style.getSource("uwis-divers") == null) {
            style.addSource(GeoJsonSource("uwis-divers", FeatureCollection.fromFeatures(arrayOf<Feature>())))
        }
        // Circle-Layer
        var circle = style.getLayer("uwis-divers-circles")
        if (circle !is CircleLayer) {
            circle?.let {
                try { safeRemoveLayer(style, it) } catch (_: Throwable) {}
            }
            circle = CircleLayer("uwis-divers-circles", "uwis-divers").withProperties(
                PropertyFactory.circleRadius(10f),
                PropertyFactory.circleColor("#FFD200"),
                PropertyFactory.circleOpacity(reliableOpacityExpr()),
                PropertyFactory.circleStrokeWidth(3f)
            )
            addOrPlaceAboveAnchor(style, circle, "uwis-custom-anchor-lyr")
        } else {
            circle.setProperties(
                PropertyFactory.circleRadius(10f),
                PropertyFactory.circleColor("#FFD200"),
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

    /** Hat die Boje (master | s1 | s2) im Setup feste Koordinaten? */
    private fun hasFixedCoordinatesForBuoy(tag: String): Boolean {
        val m = SetupStore.loadMasterModel(appCtx) ?: return false
        return when (tag) {
            "master" -> m.longitudeMaster != null && m.latitudeMaster != null
            "s1"     -> m.longitudeSlave1  != null && m.latitudeSlave1  != null
            "s2"     -> m.longitudeSlave2  != null && m.latitudeSlave2  != null
            else     -> false
        }
    }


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
        if (allowNextAutoFit) {   // einmalige Freigabe darf sofort rein
            allowNextAutoFit = false
            return true
        }
        if (!autoFitEnabled) return false
        val now = System.currentTimeMillis()
        return (now - lastUserGestureAt) > 5_000L  // 5 Sekunden Ruhe nach Touch
    }

    // ---- BOUEES: Symbol-Layer ----
    private fun ensureBuoyLabelLayer() {
        // reliable >= 1 → 0.95, sonst 0.3
        val reliable = Expression.toNumber(Expression.get("reliable"))
        val fill = Expression.step(reliable, Expression.literal(0.3f), Expression.literal(1.0f), Expression.literal(0.95f))

        val existing = style.getLayer("uwis-buoys-labels") as? SymbolLayer
        if (existing == null) {
            val sym = SymbolLayer("uwis-buoys-labels", "uwis-buoys").withProperties(
                // Icon aus Feature-Property "label_key" ⇒ Bildname "uwis-buoy-M" | "uwis-buoy-S1" | "uwis-buoy-S2"
                PropertyFactory.iconImage(Expression.get("label_key")),
                PropertyFactory.iconSize(1.0f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                PropertyFactory.iconOpacity(fill)
            )
            addOrPlaceAboveAnchor(style, sym, "uwis-custom-anchor-lyr")
            LayerOrchestrator.requestNormalizeUwis(style)
            return
        }
        existing.setProperties(
            PropertyFactory.iconImage(Expression.get("label_key")),
            PropertyFactory.iconOpacity(fill)
        )
    }

    /** Backt und registriert die Buoy-Symbole einmal: M, S1, S2 */
    private fun ensureBuoyLabelImages() {
        // reguläre
        ensureBuoyLabelImage("M",  fixed = false)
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
                color = Color.parseColor("#FFD200")
                style = Paint.Style.FILL
            }
            val triStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
            }
            val tri = Path().apply {
                moveTo((sizePx - 2).toFloat(), 2f)
                lineTo((sizePx - cornerR).toFloat(), 2f)
                lineTo((sizePx - 2).toFloat(), cornerR)
                close()
            }
            cnv.drawPath(tri, triFill)
            cnv.drawPath(tri, triStroke)
        }

        style.addImage(imageName, bmp, /* sdf = */ true)
    }

    /** Backt ein halbtransparentes Bouée-Icon (Edit-Variante) mit Ring. */
    private fun ensureEditBuoyLabelImage(text: String, fixed: Boolean) {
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
                color = Color.parseColor("#FFD200")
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
                lineTo((sizePx - cornerR).toFloat(), 2f)
                lineTo((sizePx - 2).toFloat(), cornerR)
                close()
            }
            cnv.drawPath(tri, triFill)
            cnv.drawPath(tri, triStroke)
        }

        style.addImage(imageName, bmp, /* sdf = */ true)
    }

    /**  Diver-Tiefenlabel als Symbol rechts neben der Nummer */
    private fun ensureDiverDepthLayer() {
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
        val heightPx = (padPx + (if (lines == 1) lineH else (2 * lineH + 2f)) + padPx).toInt()
        val widthPx = (contentW + padPx + padPx).toInt().coerceAtLeast((heightPx * 1.6f).toInt())

        // Baseline-Positionen
        val cx = widthPx / 2f
        val cy = heightPx / 2f
        val baseline1 = cy - (fm.ascent + fm.descent) / 2f
        val line1Y = baseline1
        val line2Y = padPx - fm.ascent + lineH + 2f

        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val cnv = Canvas(bmp)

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

}
