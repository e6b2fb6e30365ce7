/*
 * Wires up the map once its style has loaded: it builds a MapController, stores it and a
 * MapBasemapManager on the activity, restores the saved basemap, positions the camera, and
 * installs the layers button and measure tool. State is shared through fields on MainActivity
 * (controller, basemapManager, pendingCenterLatLng, pendingStaticMarks, measureTool). Order
 * matters: the controller is stored before the basemap steps that reach it through
 * activity.controller, and anchors are created before each normalize pass. Layer ordering is
 * normalized several times: once posted to the main looper, once in the centered branch, and at
 * the end.
 */
package com.example.uwisviewer

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageButton
import androidx.preference.PreferenceManager
import com.example.uwisviewer.maps.DebugLayerHelper
import com.example.uwisviewer.maps.LayerOrchestrator
import com.example.uwisviewer.maps.MapBasemapManager
import com.example.uwisviewer.ui.MapController
import com.example.uwisviewer.ui.MapMeasureTool
import com.example.uwisviewer.ui.MapsSettingsActivity
import com.example.uwisviewer.ui.ScaleBarView
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * Implements the function type (Style) -> Unit, so an instance can be passed wherever such a
 * callback is expected.
 */
internal class InitMapOnStyleLoaded(
    private val activity: MainActivity,
    private val map: MapLibreMap
) : (Style) -> Unit {

    override fun invoke(style: Style) {
        // The flag is set in apply, before init runs, so it is already in effect during init.
        val controller = MapController().apply {
            suppressInitialWorldView = true
        }

// init (register sources/layers etc.)
        controller.init(style, map, activity.status, activity.applicationContext)

// attach views / UI hooks
        controller.attachPulseView(activity.findViewById(R.id.statusPulse))
        controller.setUserMarkUi(
            activity,
            SaveUserMark(activity, controller),
            DeleteUserMark(activity, controller)
        )

// store
        activity.controller = controller

// Now attach scale bar (map is ready)
        activity.findViewById<ScaleBarView>(R.id.scaleBar).attachTo(map, activity.mapView)
        controller.allowOneTimeAutoFit()

        // Ensure stable anchors exist
        LayerOrchestrator.ensureAnchors(style)

        // Normalize again on the next main-loop pass
        Handler(Looper.getMainLooper()).post {
            LayerOrchestrator.normalize(style)
        }

        activity.basemapManager = MapBasemapManager(activity, style, activity.mapView)

        activity.basemapManager.ensureStackReady()
        activity.controller?.renderImportedTracks()

        // Migration runs first so that resolveInitialBaseFromPrefs reads the migrated preferences.
        activity.migrateBasemapPrefIfNeeded()
        val base = activity.resolveInitialBaseFromPrefs()

        activity.basemapManager.setBase(base)

        // Put basemaps under the anchor + reapply the visibility of the selected base
        activity.basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()

        // hideFallback is an extension declared in the activity's scope, hence with(activity). It
        // is skipped only for the OFFLINE base.
        if (base != MapBasemapManager.Base.OFFLINE) with(activity) { style.hideFallback() }

        activity.mapObj?.getStyle { st ->
            activity.controller?.normalizeMapStack(st)
        }

        activity.onStyleReady(style)

        Log.d("MAPDB", "STYLE READY: ${style.uri}")

        with(activity) { style.dumpBasemapState("MAPDB") }
        Log.d("MAPDB", "---- ALL STYLE LAYERS ----")
        style.layers.forEachIndexed { i, layer ->
            Log.d("MAPDB", "$i  ${layer.id}  visibility=${layer.visibility.value}")
        }
        Log.d("MAPDB", "--------------------------")

        activity.findViewById<ImageButton>(R.id.btnLayers).setOnClickListener {
            val ctx = activity
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            // The first non-null source wins: lastPreviewMode, then pref_map_basemap_mode if it is
            // one of the three known values, then the older pref_base_map, then the
            // satellite-default boolean. For example, with no preview, no mode pref and
            // pref_base_map at its "OSM" default, the second lookup gives null and the result is
            // "osm".
            val mode =
                activity.lastPreviewMode
                    ?: when (prefs.getString("pref_map_basemap_mode", null)) {
                        "osm" -> "osm"
                        "offline" -> "offline"
                        "satellite" -> "satellite"
                        else -> null
                    }
                    ?: when (prefs.getString("pref_base_map", "OSM")) {
                        "SATELLITE" -> "satellite"
                        "NONE" -> "osm" // fallback
                        else -> null
                    }
                    ?: (if (prefs.getBoolean("pref_map_satellite_default", false)) "satellite" else "osm")

            ctx.startActivity(
                Intent(ctx, MapsSettingsActivity::class.java)
                    .putExtra("com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE", mode)
            )
        }

        // A pending center takes priority over the last known device location.
        val initialLatLng: LatLng? =
            activity.pendingCenterLatLng ?: activity.bestLastKnownLocation()?.let{ LatLng(it.latitude, it.longitude) }


        // With a known position the camera jumps there instantly. pendingCenterLatLng is cleared
        // so it is not applied on a later run.
        if (initialLatLng != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(initialLatLng))
            activity.didCenterToUserAtStart = true
            activity.pendingCenterLatLng = null

            activity.controller?.markInitialViewSet()
            activity.controller?.setAutoFitEnabled(false)

            if (activity.showUserLocation && activity.hasFineLocationPermission()) {
                // The controller takes longitude before latitude.
                activity.controller?.updateUserLocation(initialLatLng.longitude, initialLatLng.latitude)
            }
            activity.controller?.allowOneTimeAutoFit()

            LayerOrchestrator.ensureAnchors(style)

            LayerOrchestrator.normalize(style)

        } else {
            // With no known position, the camera animates to fixed coordinates at zoom 11.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(60.1670, 24.9400), 11.0))
        }

        DebugLayerHelper.dumpStyleLayers(style)

        activity.controller?.setUserLocationVisible(activity.showUserLocation)


        // Start live updates if allowed
        if (activity.showUserLocation && activity.hasFineLocationPermission()) {
            activity.startLocationUpdates()
        }

        // Render any pending static user marks
        activity.pendingStaticMarks?.let { marks ->
            activity.controller?.setStaticMarks(marks)
            // Cleared after use so the same marks are not applied twice.
            activity.pendingStaticMarks = null
        }

        // Clean previous tool (safety)
        activity.measureTool?.dispose()

        // Called when measuring starts or stops
        val onMeasuringChanged: (Boolean) -> Unit = { active ->
            if (active) {
                // Starting a measurement cancels any buoy coordinate pick, so the two map-tap
                // modes do not run together.
                activity.cancelBuoyCoordinatePick()
            }
            activity.controller?.measurementActive = active
        }

        activity.measureTool = MapMeasureTool(
            activity,
            activity.mapView,
            map,
            style,
            onMeasuringChanged
        )
        // Hide the splash shortly after the style is ready
        activity.mapView.postDelayed({ activity.hideMapSplash() }, 120)

        // Apply any pending preview mode now
        activity.applyPreviewModeIfPossible()

        // A last pass on the map's current style re-creates anchors and re-normalizes after all
        // layers above have been added.
        activity.mapObj?.getStyle { s ->
            LayerOrchestrator.ensureAnchors(s)
            LayerOrchestrator.normalize(s)
        }
    }
}
