package com.example.uwisviewer.maps

import android.os.Handler
import android.os.Looper
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory

/**
 * Keeps the z-order of the style's layers, bottom → top:
 * base map layers (the style's own, satellite, offline) → [Layers.BASEMAPS_ANCHOR_LYR] →
 * custom and imported layers (in [Layers.MIDDLE_PREFIXES] order) → [Layers.CUSTOM_ANCHOR_LYR] →
 * UWIS layers in [Layers.UWIS_IDS_BOTTOM_TO_TOP] order.
 * Call on the UI thread.
 */
object LayerOrchestrator {
    private val main = Handler(Looper.getMainLooper())
    private val uwisIds = Layers.UWIS_IDS_BOTTOM_TO_TOP.toSet()

    // Styles with a posted (coalesced) pass pending
    private val pendingNormalize = HashSet<Style>()
    private val pendingUwis = HashSet<Style>()

    /** Creates the two invisible anchor layers when missing (basemap anchor below custom anchor). */
    fun ensureAnchors(style: Style) {
        if (style.getLayer(Layers.BASEMAPS_ANCHOR_LYR) == null) {
            style.addLayer(anchor(Layers.BASEMAPS_ANCHOR_LYR))
        }
        if (style.getLayer(Layers.CUSTOM_ANCHOR_LYR) == null) {
            style.addLayerAbove(anchor(Layers.CUSTOM_ANCHOR_LYR), Layers.BASEMAPS_ANCHOR_LYR)
        }
    }

    private fun anchor(id: String): Layer =
        BackgroundLayer(id).withProperties(PropertyFactory.visibility(Property.NONE))

    /** Adds [layer] directly above [anchorId], or moves it there if a layer with its id exists. */
    fun addOrPlaceAbove(style: Style, layer: Layer, anchorId: String, handler: Handler? = null) =
        place(style, layer, anchorId, true, handler)

    /** Adds [layer] directly below [anchorId], or moves it there if a layer with its id exists. */
    fun addOrPlaceBelow(style: Style, layer: Layer, anchorId: String, handler: Handler? = null) =
        place(style, layer, anchorId, false, handler)

    // With a handler, the change runs on that handler's thread.
    private fun place(style: Style, layer: Layer, anchorId: String, above: Boolean, handler: Handler?) {
        if (handler != null && handler.looper != Looper.myLooper()) {
            handler.post { place(style, layer, anchorId, above, null) }
            return
        }
        if (anchorId == Layers.BASEMAPS_ANCHOR_LYR || anchorId == Layers.CUSTOM_ANCHOR_LYR) ensureAnchors(style)
        if (style.getLayer(layer.id) != null) style.removeLayer(layer.id)
        when {
            style.getLayer(anchorId) == null -> style.addLayer(layer)
            above -> style.addLayerAbove(layer, anchorId)
            else -> style.addLayerBelow(layer, anchorId)
        }
    }

    /** Full re-sort of the stack. */
    fun normalize(style: Style) {
        ensureAnchors(style)
        val stack = Stack(style)
        val base = Layers.BASEMAPS_ANCHOR_LYR
        val custom = Layers.CUSTOM_ANCHOR_LYR
        if (stack.index(custom) < stack.index(base)) stack.move(custom, base, above = true)

        // Base map layers go below the basemap anchor (their order kept)
        stack.ids.filter { isBaseLayer(it) && stack.index(it) > stack.index(base) }
            .forEach { stack.move(it, base, above = false) }

        // Custom and imported layers go between the anchors, grouped in MIDDLE_PREFIXES order (bottom → top)
        var next = custom
        Layers.MIDDLE_PREFIXES.flatMap { p -> stack.ids.filter { it.startsWith(p) } }.asReversed().forEach { id ->
            if (stack.index(id) != stack.index(next) - 1) stack.move(id, next, above = false)
            next = id
        }

        sortUwis(stack)
    }

    /** Sorts only the UWIS layers above the custom anchor. */
    fun normalizeUwisOverlays(style: Style) {
        ensureAnchors(style)
        sortUwis(Stack(style))
    }

    /** [normalize] on the next main-loop pass. */
    fun requestNormalize(style: Style) = coalesce(pendingNormalize, style, ::normalize)

    /** [normalizeUwisOverlays] on the next main-loop pass. */
    fun requestNormalizeUwis(style: Style) = coalesce(pendingUwis, style, ::normalizeUwisOverlays)

    // Repeated requests before the pass runs make one pass.
    private fun coalesce(pending: MutableSet<Style>, style: Style, pass: (Style) -> Unit) {
        if (pending.add(style)) main.post { pending.remove(style); pass(style) }
    }

    private fun sortUwis(stack: Stack) {
        var prev = Layers.CUSTOM_ANCHOR_LYR
        for (id in Layers.UWIS_IDS_BOTTOM_TO_TOP) {
            if (stack.index(id) < 0) continue
            if (stack.index(id) != stack.index(prev) + 1) stack.move(id, prev, above = true)
            prev = id
        }
    }

    private fun isMiddleLayer(id: String) = Layers.MIDDLE_PREFIXES.any { id.startsWith(it) }

    private fun isBaseLayer(id: String) =
        id != Layers.BASEMAPS_ANCHOR_LYR && id != Layers.CUSTOM_ANCHOR_LYR &&
            id !in uwisIds && !isMiddleLayer(id)

    /** The style's layers, with a local copy of their order kept in step with each move. */
    private class Stack(private val style: Style) {
        private val byId: Map<String, Layer>
        val ids: MutableList<String>

        init {
            val layers = style.layers
            byId = layers.associateBy { it.id }
            ids = layers.map { it.id }.toMutableList()
        }

        fun index(id: String) = ids.indexOf(id)

        fun move(id: String, refId: String, above: Boolean) {
            val layer = byId[id] ?: return
            style.removeLayer(id)
            ids.remove(id)
            if (above) style.addLayerAbove(layer, refId) else style.addLayerBelow(layer, refId)
            val i = ids.indexOf(refId)
            ids.add(if (above) i + 1 else i, id)
        }
    }
}
