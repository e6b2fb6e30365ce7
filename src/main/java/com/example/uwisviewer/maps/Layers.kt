package com.example.uwisviewer.maps

/** Stable MapLibre layer ids plus the unified UWIS bottom→top stack. */
object Layers {
    /** Id of the style's background layer. */
    const val BG_LYR: String = "background"

    /** Anchor layer id for custom overlay layers. */
    const val CUSTOM_ANCHOR_LYR: String = "uwis-custom-anchor-lyr"

    /** Offline base layer ids. */
    const val OFFLINE_BG_LYR: String = "offline-bg"
    /**
     * The offline base layer ids are kept apart from UWIS_IDS_BOTTOM_TO_TOP and MIDDLE_PREFIXES.
     * Nothing in this object fixes where they sit in the stack. Changing an id string changes
     * which style layer code refers to.
     */
    const val OFFLINE_ADMIN_LYR: String = "offline-ne-admin-lyr"
    const val OFFLINE_COAST_LYR: String = "offline-ne-coast-lyr"

    /** Anchor layer id for basemap layers. */
    const val BASEMAPS_ANCHOR_LYR: String = "uwis-basemap-anchor-lyr"

    /** UWIS-owned layer ids from bottom to top (excluding [BG_LYR] itself).
     *  Order is load-bearing: it encodes intra-stack z-ordering between the
     *  ~30 UWIS-owned layers. */
    val UWIS_IDS_BOTTOM_TO_TOP: List<String> = listOf(
        // ── Buoy link lines ──
        "uwis-buoy-links-lyr",
        // ── Measure lines ──
        "uwis-measure-halo", "uwis-measure-line",
        // ── Static and dynamic markers ──
        "uwis-static-icon", "uwis-static-label",
        "uwis-dyn-icon", "uwis-dyn-label",
        // ── Surface GPS & diver tracks ──
        "uwis-surface-gps-track", "uwis-diver-tracks-halo", "uwis-diver-tracks-lyr", "uwis-surface-gps-circle", "uwis-surface-gps-label",
        "uwis-heading-gps-arrow", "uwis-heading-gps-degrees",
        // ── Diver circles + number + depth ──
        "uwis-divers-circles", "uwis-divers-num", "uwis-divers-depth",
        // ── Acoustic heading arrow + degrees ──
        "uwis-heading-acoustic-arrow", "uwis-heading-acoustic-degrees",
        // ── Buoy circles + labels ──
        "uwis-buoys-circles", "uwis-buoys-labels",
        // ── Buoy edit label
        "uwis-edit-buoy-label",
        // ── User location puck / icon + measure points ──
        "uwis-user-loc-stroke", "uwis-user-loc-fill", "uwis-user-icon", "uwis-user-label",
        "uwis-measure-points", "uwis-measure-labels",
        // ── Diver alerts (topmost UWIS layers) ──
        "uwis-divers-alert", "uwis-divers-alert-lyr",
    )

    /** Layer-id prefixes of custom and imported overlay layers. */
    val MIDDLE_PREFIXES: List<String> = listOf(
        "custom-lyr-",
        "uwis-import-lyr-",
    )
}
