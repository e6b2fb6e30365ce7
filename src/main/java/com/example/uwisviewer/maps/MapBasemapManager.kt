/*
 * Manages the satellite basemap and user-supplied custom tile maps as raster sources and layers on
 * one MapLibre Style, routing every public mutation through onUi so it runs on the main looper.
 * The satellite source and layer are created only when missing, placed relative to the basemap
 * anchor layer through LayerOrchestrator, and shown or hidden from currentBase. Custom maps get
 * layer and source ids derived from their id, read tiles through a uwis scheme installed by
 * CustomTileRegistry, sit relative to the custom anchor layer, and are tracked in activeById.
 * ensureStackReady and setBase create the anchors before adding layers, then request a layer-order
 * normalization.
 */
package com.example.uwisviewer.maps

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Owns all IDs, ordering, and visibility for sources/layers on the active Style.
 * - Every mutation happens on the UI thread.
 */
class MapBasemapManager(
    private val context: Context,
    private val style: Style,
    internal val mapView: MapView
) {
    /**
     * Only SATELLITE changes anything here; OSM and OFFLINE both hide the satellite layer.
     */
    enum class Base { OSM, SATELLITE, OFFLINE }

    // Basemap IDs
    private val SAT_SRC = "sat-xyz-src"
    private val SAT_LYR = "sat-xyz-lyr"

    private val mainHandler = Handler(Looper.getMainLooper())
    private fun onUi(block: () -> Unit) {
        // On the main thread the block runs at once; from any other thread it is posted, so the
        // caller returns before the style has changed.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private var currentBase: Base = Base.OSM
    /**
     * Filled by registerAndShow and emptied by remove; lookups fall back to the derived ids when a
     * custom id has no entry.
     */
    private val activeById = mutableMapOf<String, Pair<String, String>>() // customId -> (lyrId, srcId)

    fun ensureStackReady() = onUi {
        LayerOrchestrator.ensureAnchors(style)
        ensureBasemapSourcesAndLayers()
        applyBaseVisibility()
        LayerOrchestrator.requestNormalize(style)
    }

    fun setBase(base: Base) = onUi {
        LayerOrchestrator.ensureAnchors(style)
        ensureBasemapSourcesAndLayers()
        // Assigned after the layers exist and before applyBaseVisibility, so the visibility pass
        // reads the new base.
        currentBase = base
        applyBaseVisibility()
        LayerOrchestrator.requestNormalize(style)
        mapView.postInvalidateOnAnimation()
        mapView.post { }
    }

    private fun ensureBasemapSourcesAndLayers() {
        // The existence checks let this run on every setBase without adding a second source or
        // layer under the same id.
        if (style.getSource(SAT_SRC) == null) {
            val satTiles = TileSet(
                "2.2.0",
                "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}?blankTile=false"
            ).apply { minZoom = 0f; maxZoom = 22f }
            // 256 is the tile size in pixels.
            style.addSource(RasterSource(SAT_SRC, satTiles, 256))
        }
        if (style.getLayer(SAT_LYR) == null) {
            addBelowOrSchedule(RasterLayer(SAT_LYR, SAT_SRC))
        }
    }

    private fun addBelowOrSchedule(layer: Layer) {
        LayerOrchestrator.addOrPlaceBelow(style, layer, "uwis-basemap-anchor-lyr", mainHandler)
    }

    /**
     * Apply only basemap visibility and opacities. No global normalization here.
     */
    private fun applyBaseVisibility() {
        val wantSatellite = currentBase == Base.SATELLITE

        // Sets both visibility and opacity: SATELLITE gives VISIBLE and 1, OSM or OFFLINE give
        // NONE and 0; nothing happens if the layer is absent.
        style.getLayerAs<RasterLayer>(SAT_LYR)?.apply {
            setProperties(
                PropertyFactory.visibility(if (wantSatellite) Property.VISIBLE else Property.NONE),
                PropertyFactory.rasterOpacity(if (wantSatellite) 1f else 0f)
            )
        }
    }

    // ------------------ Custom map management ------------------

    private fun lyrIdFor(id: String) = "custom-lyr-$id"
    private fun srcIdFor(id: String) = "custom-src-$id"

    fun listActiveCustomIds(): Set<String> = activeById.keys.toSet()

    fun registerAndShow(m: CustomMap) = onUi {
        val lyrId = lyrIdFor(m.id)
        val srcId = srcIdFor(m.id)
        // The protocol and the map registration come before the source whose uwis URLs depend on
        // them.
        CustomTileRegistry.installCustomProtocol(context)
        CustomTileRegistry.registerIfMissing(m)

        if (style.getSource(srcId) == null) {
            // The template puts x before y, the reverse of the satellite template.
            val tiles = TileSet("2.2.0", "uwis://tile/${m.id}/{z}/{x}/{y}.png").apply {
                minZoom = m.minZoom.toFloat(); maxZoom = m.maxZoom.toFloat()
            }
            style.addSource(RasterSource(srcId, tiles, 256))
        }

        val existingLayer = style.getLayer(lyrId)
        if (existingLayer == null) {
            val layer = RasterLayer(lyrId, srcId).withProperties(
                PropertyFactory.rasterOpacity(if (m.enabled) 1f else 0f),
                PropertyFactory.visibility(if (m.enabled) Property.VISIBLE else Property.NONE)
            )
            LayerOrchestrator.addOrPlaceBelow(style, layer, "uwis-custom-anchor-lyr", mainHandler)
        } else {
            style.getLayerAs<RasterLayer>(lyrId)?.setProperties(
                PropertyFactory.rasterOpacity(if (m.enabled) 1f else 0f),
                PropertyFactory.visibility(if (m.enabled) Property.VISIBLE else Property.NONE)
            )
        }

        // Recorded whether the layer was new or reused.
        activeById[m.id] = lyrId to srcId
    }

    fun remove(customId: String): Boolean = run {
        var anyRemoved = false
        onUi {
            // Falls back to the derived ids, so style objects are still removed for ids with no
            // entry here.
            val (lyrId, srcId) = activeById[customId] ?: (lyrIdFor(customId) to srcIdFor(customId))
            // The layer goes before its source, since a source still used by a layer cannot be
            // removed; anyRemoved reflects presence, and runCatching swallows removal errors.
            if (style.getLayer(lyrId) != null) { runCatching { style.removeLayer(lyrId) }; anyRemoved = true }
            if (style.getSource(srcId) != null) { runCatching { style.removeSource(srcId) }; anyRemoved = true }
            if (activeById.remove(customId) != null) anyRemoved = true
            if (anyRemoved) LayerOrchestrator.normalize(style)
        }
        anyRemoved
    }

    /**
     * Hide a single custom tile immediately.
     * Safe to call even if the layer isn't registered.
     */
    fun forceHide(customId: String) = onUi {
        val lyrId = activeById[customId]?.first ?: lyrIdFor(customId)
        style.getLayerAs<RasterLayer>(lyrId)?.setProperties(
            PropertyFactory.visibility(Property.NONE),
            PropertyFactory.rasterOpacity(0f)
        )
    }

    /**
     * Ensure the anchor layers exist, reapply basemap visibility and
     * normalize the layer order.
     */
    fun normalizeBasemapsUnderAnchorAndReapplyVisibility() = onUi {
        // 1) Make sure the anchor layers exist
        LayerOrchestrator.ensureAnchors(style)

        // 2) Reapply current basemap visibility per Settings
        applyBaseVisibility()

        // 3) Force normalize the layer order
        LayerOrchestrator.normalize(style)
    }

    fun setOpacity(customId: String, opacity: Float) = onUi {
        // For example, 1.4 becomes 1 and stays visible, while -0.2 becomes 0 and the layer is set
        // to NONE.
        val clamped = opacity.coerceIn(0f, 1f)
        val lyrId = activeById[customId]?.first ?: lyrIdFor(customId)
        style.getLayerAs<RasterLayer>(lyrId)?.setProperties(
            PropertyFactory.rasterOpacity(clamped),
            PropertyFactory.visibility(if (clamped > 0f) Property.VISIBLE else Property.NONE)
        )
    }
}
