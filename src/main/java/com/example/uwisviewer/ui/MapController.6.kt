package com.example.uwisviewer.ui

import android.content.Context
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.wire.PacketRouter
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

class MapController : PacketRouter.DiverPositionListener {

    companion object {
        private val CANDIDATE_COAST = arrayOf("offline/ne_coastline.json")
        private val CANDIDATE_ADMIN = arrayOf("offline/ne_countries.json")

        private const val LAYER_OFFCOAST = "offline-ne-coast-lyr"
        private const val LAYER_OFFADMIN = "offline-ne-admin-lyr"
        private const val LAYER_BG = "offline-bg"

        private const val LAYER_CUSTOM_ANCHOR = "uwis-custom-anchor-lyr"

        private const val SRC_BUOYS = "uwis-buoys"
        private const val LYR_BUOYS_CIRCLES = "uwis-buoys-circles"
        private const val SRC_EDIT_BUOY = "uwis-edit-buoy"
        private const val LYR_EDIT_BUOY_LABEL = "uwis-edit-buoy-label"
        private const val SRC_BUOY_LINKS = "uwis-buoy-links"
        private const val LYR_BUOY_LINKS = "uwis-buoy-links-lyr"
    }

    private lateinit var appCtx: Context
    private lateinit var style: Style

    private fun ensureFallbackBasemap() {

        if (style.getLayer(LAYER_BG) == null) {
            val bg = org.maplibre.android.style.layers.BackgroundLayer(LAYER_BG).withProperties(
                PropertyFactory.backgroundColor("#0B1320"),
                PropertyFactory.visibility(org.maplibre.android.style.layers.Property.NONE),
            )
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

        val offCoastJson = if (style.getSource("offline-ne-coast") == null) readAssetText(*CANDIDATE_COAST) else null
        if (offCoastJson != null) {
            style.addSource(org.maplibre.android.style.sources.GeoJsonSource("offline-ne-coast", offCoastJson))
        }

        // No coastline asset could be read: fall back to a simple placeholder grid.
        var usingEmergencyCoast = false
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

    private fun setupBuoyLayers() {
        if (style.getSource(SRC_BUOYS) == null) {

            val emptyFc = FeatureCollection.fromFeatures(arrayOf<Feature>())
            val src = GeoJsonSource(SRC_BUOYS, emptyFc)
            style.addSource(src)
        }

        if (style.getLayer(LYR_BUOYS_CIRCLES) == null) {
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

}
