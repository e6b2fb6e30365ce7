/*
 * Drives the main map screen: it sets up a MapLibre map, forwards the activity lifecycle to the
 * MapView, and lets a MapController, a MapBasemapManager and a measure tool draw on it once the
 * style has loaded. Broadcasts and preference changes arrive through receivers and listeners
 * registered in onStart and removed in onStop, and each one updates the status line, the pause
 * button, the basemap or the custom map layers. Requests that arrive before the style is ready are
 * parked in pending flags and lists, and onStyleReady drains them. Alarm events from AlarmCenter
 * pass through a priority queue to a single banner, and setup sync runs through a SetupSyncManager
 * whose results fill DiverDirectory and the static marks. Commands go to UwisForegroundService as
 * intents with string actions.
 */
package com.example.uwisviewer

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.toDrawable
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

import com.example.uwisviewer.databinding.ActivityMainBinding
import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.CustomMapsStore
import com.example.uwisviewer.maps.CustomTileRegistry
import com.example.uwisviewer.maps.DebugLayerHelper
import com.example.uwisviewer.maps.MapBasemapManager
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.track.ImportedTracksStore
import com.example.uwisviewer.track.LogsActivity
import com.example.uwisviewer.track.TrackLogger
import com.example.uwisviewer.ui.AlertTheme
import com.example.uwisviewer.ui.GeneralSetupEditDialogFragment
import com.example.uwisviewer.ui.MapController
import com.example.uwisviewer.ui.MapMeasureTool
import com.example.uwisviewer.ui.SendAlarmDialogFragment
import com.example.uwisviewer.ui.SyncDialogFragment
import com.example.uwisviewer.ui.WifiControlSheet
import com.example.uwisviewer.ui.settings.SettingsActivity
import com.example.uwisviewer.wire.AlarmCenter
import com.example.uwisviewer.wire.AlarmEvent
import com.example.uwisviewer.wire.AlarmListener
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.MarkDirectory
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.SetupSyncManager

import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicLong

import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer

class MainActivity :
    AppCompatActivity(),
    SetupStarter,
    SendAlarmDialogFragment.Callbacks {

    /**
     * Pairs an alarm with seq, taken from seqGen's increasing counter, so each queued entry
     * carries its arrival order next to the event; alarmQueue orders these entries with
     * QueuedAlarmOrder.
     */
    internal data class QueuedAlarm(val seq: Long, val event: AlarmEvent)

    /**
     * Chooses how startSetupSyncFlow starts: PREPARED hands RequestSetupUnlessPrepared a true flag
     * and uses a 3000 ms first timeout instead of the 7000 ms used for MANUAL.
     */
    private enum class SetupTrigger { MANUAL, PREPARED }

    private lateinit var binding: ActivityMainBinding
    internal lateinit var mapView: MapView
    internal lateinit var status: TextView

    private lateinit var leftControls: View
    private lateinit var zoomControls: View
    private lateinit var btnToggleUi: ImageButton
    private lateinit var btnWifi: ImageButton
    private var uiControlsHidden = false

    /**
     * Null until assigned; every use here goes through ?. or a null check, so taps, broadcasts and
     * callbacks that come before then do nothing to the map.
     */
    internal var controller: MapController? = null
    /**
     * Holds the static marks from a successful setup sync that finished while controller was still
     * null, so they can be handed over once a controller exists.
     */
    internal var pendingStaticMarks: List<MapController.StaticMark>? = null

    /**
     * Set to true only in onStyleReady and never cleared here; together with basemapManager being
     * initialized it decides whether receivers change layers at once or park the change in the
     * pending fields.
     */
    private var isStyleReady: Boolean = false
    internal var mapObj: MapLibreMap? = null
    internal lateinit var basemapManager: MapBasemapManager
    /**
     * Last basemap mode asked for as a preview; while it is non-null, onStart applies it instead
     * of the saved basemap preferences.
     */
    internal var lastPreviewMode: String? = null

    @Volatile
    private var pendingRenderImports = false

    private var satelliteOn = false

    // kamera/kullanıcı konumu
    internal var didCenterToUserAtStart = false
    /**
     * Set by locListener when the first fix arrives before mapObj exists, holding the point the
     * camera should have moved to.
     */
    internal var pendingCenterLatLng: LatLng? = null

    private lateinit var locationManager: LocationManager

    /**
     * Null until getMapAsync delivers the map, and also null while the camera has no position.
     */
    fun getCurrentMapCenter(): LatLng? = mapObj?.cameraPosition?.target

    fun getCurrentMasterBuoyPosition(): Pair<Double, Double>? = controller?.getCurrentMasterBuoyPosition()
    fun getCurrentSupport1BuoyPosition(): Pair<Double, Double>? = controller?.getCurrentSupport1BuoyPosition()
    fun getCurrentSupport2BuoyPosition(): Pair<Double, Double>? = controller?.getCurrentSupport2BuoyPosition()

    /**
     * The start position is chosen in this order: both explicit coordinates, then the tagged
     * buoy's current position ("master", "s1" or "s2"), then the map centre; every pair is (lon,
     * lat). The measure tool is switched off before pick mode begins.
     */
    fun startBuoyCoordinatePick(tag: String, initialLon: Double?, initialLat: Double?) {
        measureTool?.setActive(false)

        val startPos = if (initialLon != null && initialLat != null) {
            initialLon to initialLat
        } else {
            // An unknown tag, or a buoy with no position yet, falls through to the camera target;
            // if the map has not loaded that is null as well.
            when (tag) {
                "master" -> getCurrentMasterBuoyPosition()
                "s1" -> getCurrentSupport1BuoyPosition()
                "s2" -> getCurrentSupport2BuoyPosition()
                else -> null
            } ?: getCurrentMapCenter()?.let { it.longitude to it.latitude }
        }

        // With no start point at all, pick mode never begins, and the open general setup dialog is
        // told the pick was cancelled so it gets an answer either way.
        if (startPos == null) {
            Toast.makeText(this, "No initial map position available for picking.", Toast.LENGTH_SHORT).show()
            (supportFragmentManager.findFragmentByTag("generalSetupEdit") as? GeneralSetupEditDialogFragment)
                ?.onMapPickCancelled()
            return
        }

        Toast.makeText(this, "Tap the map to place the buoy.", Toast.LENGTH_SHORT).show()

        // The lambda receives each picked (lon, lat) and asks for confirmation: Use ends pick mode
        // and passes the point to the setup dialog, Continue only closes the popup and leaves pick
        // mode on, Cancel leaves pick mode and reports a cancel.
        controller?.beginEditBuoyPickMode(tag, startPos.first, startPos.second, true) { lon, lat ->
            val dialog = AlertDialog.Builder(this@MainActivity)
                .setTitle("Use picked coordinates?")
                .setMessage(String.format(Locale.US, "Latitude %.6f\nLongitude %.6f", lat, lon))
                .setPositiveButton("Use") { _, _ ->
                    controller?.finishEditBuoyPickMode()
                    (supportFragmentManager.findFragmentByTag("generalSetupEdit") as? GeneralSetupEditDialogFragment)
                        ?.onMapPickCompleted(tag, lon, lat)
                }
                .setNegativeButton("Continue") { _, _ ->
                    // Sadece popup’ı kapat; picking devam
                }
                .setNeutralButton("Cancel") { _, _ ->
                    // Picking iptal
                    controller?.cancelEditBuoyPickMode()
                    (supportFragmentManager.findFragmentByTag("generalSetupEdit") as? GeneralSetupEditDialogFragment)
                        ?.onMapPickCancelled()
                }
                .create()

            dialog.show()
            // Window background and dim are set after show(), once the dialog window has been
            // created.
            dialog.window?.setBackgroundDrawable(ColorDrawable("#081E2A".toColorInt()))
            dialog.window?.setDimAmount(0.15f)
        }
    }

    /**
     * Used when the setup dialog abandons a pick: leaves pick mode and reports the cancel back to
     * the dialog found under the tag "generalSetupEdit".
     */
    fun cancelBuoyCoordinatePick() {
        controller?.cancelEditBuoyPickMode()
        (supportFragmentManager.findFragmentByTag("generalSetupEdit") as? GeneralSetupEditDialogFragment)
            ?.onMapPickCancelled()
    }

    /**
     * Renders at once only when both the style and basemapManager are ready; otherwise it sets
     * pendingRenderImports, which onStyleReady consumes.
     */
    fun requestRenderImportedTracks() {
        if (isStyleReady && ::basemapManager.isInitialized) {
            controller?.renderImportedTracks()
        } else {
            pendingRenderImports = true
        }
    }

    // === Measure (Mesafe) araci ===
    internal var measureTool: MapMeasureTool? = null

    /**
     * Fine location is always required; on API 33 and higher NEARBY_WIFI_DEVICES is added, the
     * runtime permission Android uses there for Wi-Fi access.
     */
    private fun requiredPerms(): Array<String> {
        val list = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) list.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        return list.toTypedArray()
    }

    /**
     * True only when every permission from requiredPerms is granted; a single missing one returns
     * false.
     */
    private fun hasAllPerms(): Boolean {
        for (p in requiredPerms()) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false
        }
        return true
    }

    private fun requestPerms() {
        permReq.launch(requiredPerms())
    }

    /**
     * Mirrors pref_show_user_location, default true; it is re-read in onCreate, in onStart and in
     * prefChangeListener.
     */
    internal var showUserLocation: Boolean = true

    /**
     * Registered in onStart for ACTION_IMPORTS_UPDATED; it redraws imported tracks without
     * checking style readiness, so a broadcast before the controller exists does nothing.
     */
    private val importsReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            controller?.renderImportedTracks()
        }
    }

    // --- Basemap tercihlerini migrate et (eski 'offline' -> 'satellite') ---
    internal fun migrateBasemapPrefIfNeeded() {
        // Rewrites a stored "offline" basemap mode to "satellite"; any other value, or no value,
        // is left as it is.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val v = sp.getString("pref_map_basemap_mode", null)
        if (v == "offline") {
            sp.edit { putString("pref_map_basemap_mode", "satellite") }
        }
    }

    /**
     * Reads three preferences in order, and the first match wins: pref_map_basemap_mode (osm,
     * offline, satellite), then pref_base_map (SATELLITE, NONE), then the
     * pref_map_satellite_default flag. For example, no mode and pref_base_map "NONE" gives OSM; no
     * mode, an unmatched pref_base_map and the flag false also gives OSM.
     */
    internal fun resolveInitialBaseFromPrefs(): MapBasemapManager.Base {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        when (sp.getString("pref_map_basemap_mode", null)) {
            "osm" -> return MapBasemapManager.Base.OSM
            "offline" -> return MapBasemapManager.Base.OFFLINE
            "satellite" -> return MapBasemapManager.Base.SATELLITE
        }
        // Unknown or missing values from the first key fall through to here.
        when (sp.getString("pref_base_map", "")) {
            "SATELLITE" -> return MapBasemapManager.Base.SATELLITE
            "NONE" -> return MapBasemapManager.Base.OSM
        }
        return if (sp.getBoolean("pref_map_satellite_default", false)) {
            MapBasemapManager.Base.SATELLITE
        } else {
            MapBasemapManager.Base.OSM
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialised before the layout that contains the MapView is inflated.
        MapLibre.getInstance(this)
        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)
        // Starts the pause button with the Pause label; pauseReceiver switches it once the service
        // reports its state.
        findViewById<Button>(R.id.btnTogglePause).text = getString(R.string.btn_pause)

        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        // AutoSave + basemap prefs
        TrackLogger.init(applicationContext, sp.getBoolean("pref_autosave", true))
        ImportedTracksStore.init(applicationContext)
        val basemapMode = sp.getString("pref_map_basemap_mode", null)
        satelliteOn = when (basemapMode) {
            "satellite" -> true
            "osm", "offline" -> false
            else -> sp.getBoolean("pref_map_satellite_default", false)
        }

        showUserLocation = sp.getBoolean("pref_show_user_location", true)
        locationManager = getSystemService(LocationManager::class.java)

        // View refs
        mapView = findViewById(R.id.mapView)
        status = findViewById(R.id.status)
        leftControls = findViewById(R.id.leftControls)

        val rightControls = findViewById<View>(R.id.rightControls)
        val header = findViewById<View>(R.id.headerBar)
        btnToggleUi = findViewById(R.id.btnToggleUi)
        btnWifi = findViewById(R.id.btnWifi)

        // bringToFront and the elevations keep the header, both control columns and the toggle
        // button drawn above the map, with the toggle highest at 35.
        header.bringToFront()
        leftControls.bringToFront()
        rightControls.bringToFront()
        btnToggleUi.bringToFront()

        ViewCompat.setElevation(header, 25f)
        ViewCompat.setElevation(leftControls, 30f)
        ViewCompat.setElevation(rightControls, 30f)
        ViewCompat.setElevation(btnToggleUi, 35f)
        btnToggleUi.setImageResource(R.drawable.ic_chevron_down)
        btnToggleUi.imageTintList = ColorStateList.valueOf(Color.WHITE)

        btnToggleUi.translationZ = 16f
        uiControlsHidden = false

        // Header ve kontrolleri kaydır; ölçüler henüz yoksa layout sonrasına ertele
        fun slideControls(hideNow: Boolean) {
            // Heights are zero before the first layout pass, so the call re-posts itself until the
            // header and both control columns have been measured.
            if (header.height == 0 || rightControls.height == 0 || leftControls.height == 0) {
                header.post { slideControls(hideNow) }
                return
            }

            // Hiding moves the header up by its own height plus 16 px; showing returns it to 0.
            val headerShift = if (hideNow) -(header.height + 16).toFloat() else 0f

            header.animate()
                .translationY(headerShift)
                .alpha(if (hideNow) 0f else 1f)
                .setDuration(if (hideNow) 160L else 180L)
                .start()

            // The controls drop by the taller column plus 120 px; for example, columns of 200 and
            // 300 px both move down 420 px, so they stay aligned with each other.
            val controlsShift = if (hideNow) {
                (maxOf(rightControls.height, leftControls.height) + 120).toFloat()
            } else {
                0f
            }

            listOf(rightControls, leftControls).forEach { v ->
                v.animate()
                    .translationY(controlsShift)
                    .alpha(if (hideNow) 0f else 1f)
                    .setDuration(if (hideNow) 160L else 180L)
                    .start()
            }

            btnToggleUi.setImageResource(if (hideNow) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down)
            // Recorded here because the toggle's click handler reads it to decide which way the
            // next tap slides.
            uiControlsHidden = hideNow
        }

        btnToggleUi.setOnClickListener {
            slideControls(!uiControlsHidden)
        }

        btnWifi.setBackgroundResource(R.drawable.bg_toggle_circle)
        // The chip starts grey until updateWifiChipNow in onStart or the Wi-Fi network callback
        // checks the SSID.
        setWifiChipConnected(false)
        btnWifi.setOnClickListener { WifiControlSheet(this).show() }

        // app kapatma butonu
        findViewById<View>(R.id.btnClose)?.setOnClickListener {
            finish()
        }

        // Permission + Service
        if (hasAllPerms()) startUwisService() else requestPerms()

        // MapLibre
        mapView.onCreate(savedInstanceState)
        // The map arrives asynchronously; mapObj is set here, and the style from OFM_URL is loaded
        // with InitMapOnStyleLoaded as its style-loaded callback, which gets this activity and the
        // map.
        mapView.getMapAsync { map ->
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isLogoEnabled = false

            mapObj = map

            // Posted so the header has its measured height when the compass margin is computed.
            mapView.post { updateCompassAvoidHeader() }

            val cm = getSystemService(ConnectivityManager::class.java)
            val net = cm.activeNetwork
            val caps = net?.let { cm.getNetworkCapabilities(it) }
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            val initMap = InitMapOnStyleLoaded(this, map)

            Log.d("MAPDB", "***** BARE MAP TEST START *****")

            Log.d("MAPDB", "***** NORMAL LIBERTY + initMap START *****")
            map.setStyle(Style.Builder().fromUri(OFM_URL), initMap)
        }

        findViewById<Button>(R.id.btnZoomIn).setOnClickListener { controller?.zoomIn() }
        findViewById<Button>(R.id.btnZoomOut).setOnClickListener { controller?.zoomOut() }
        findViewById<Button>(R.id.btnCenterToData).setOnClickListener { controller?.centerToDataOnce(true) }
        findViewById<Button>(R.id.btnLogs).setOnClickListener {
            startActivity(Intent(this@MainActivity, LogsActivity::class.java))
        }

        findViewById<Button>(R.id.btnMessage).setOnClickListener {
            SendAlarmDialogFragment
                .newInstance()
                .show(supportFragmentManager, "SendAlarmDialog")
        }
        findViewById<ImageButton>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
        // The same action is sent on every tap; the button text changes only when pauseReceiver
        // gets UWIS_PAUSE_STATE back.
        findViewById<Button>(R.id.btnTogglePause).setOnClickListener {
            val i = Intent(this, UwisForegroundService::class.java)
            i.action = "UWIS_TOGGLE_PAUSE"
            ContextCompat.startForegroundService(this, i)
        }
        findViewById<Button>(R.id.btnClearTracks).setOnClickListener {
            controller?.clearAllTracks()
        }
        // The button is disabled while show() runs and re-enabled by a posted message, so a quick
        // second tap cannot open a second sync dialog in the same moment.
        findViewById<Button>(R.id.btnSync).setOnClickListener {
            it.isEnabled = false
            try {
                SyncDialogFragment().show(supportFragmentManager, "syncDialog")
            } finally {
                it.post { it.isEnabled = true }
            }
        }

        // Setting a click listener on the same close button replaces the finish()-only listener
        // set earlier, so a tap disables the button against repeat taps and runs exitApp.
        findViewById<ImageButton>(R.id.btnClose)?.apply {
            setOnClickListener {
                isEnabled = false
                exitApp()
            }
            bringToFront()
            translationZ = 16f
        }

        // Registered on the application context in onCreate, unlike the receivers registered in
        // onStart, so previews are received while the activity is stopped; onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(
            applicationContext,
            basemapPreviewReceiver,
            IntentFilter("com.example.uwisviewer.maps.ACTION_PREVIEW_BASEMAP"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The MapView needs its state saved too, like every other lifecycle call this activity
     * forwards to it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    private fun slideControls(hide: Boolean) {
        val statusView = findViewById<TextView>(R.id.status)
        val header = findViewById<View>(R.id.headerBar)
        val gap = dpToPx(24)

        // Gizlerken: kontrol yüksekliği + status yüksekliği + boşluk kadar aşağı
        fun targetTranslation(v: View): Float {
            val h = v.height.takeIf { it > 0 } ?: v.measuredHeight
            val sh = statusView.height.takeIf { it > 0 } ?: statusView.measuredHeight
            return if (hide) (h + sh + gap).toFloat() else 0f
        }

        if (leftControls.height == 0 || zoomControls.height == 0 || status.height == 0 || header.height == 0) {
            leftControls.post { slideControls(hide) }
            return
        }

        leftControls.animate().translationY(targetTranslation(leftControls)).setDuration(220).start()
        zoomControls.animate().translationY(targetTranslation(zoomControls)).setDuration(220).start()
        header.animate()
            .translationY(if (hide) -header.height.toFloat() - dpToPx(8) else 0f)
            .alpha(if (!hide) 1f else 0f)
            .setDuration(220)
            .withStartAction { if (!hide) header.visibility = View.VISIBLE }
            .withEndAction {
                if (hide) header.visibility = View.GONE
                updateCompassAvoidHeader()
            }
            .start()

        btnToggleUi.setImageResource(if (hide) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down)
        uiControlsHidden = hide
    }

    /**
     * A yellow background with a black icon means connected, and grey with a white icon means not
     * connected, which keeps the icon readable on both backgrounds.
     */
    private fun setWifiChipConnected(connected: Boolean) {
        val brandYellow =
            ContextCompat.getColor(this, R.color.brand_yellow)
        val disconnectedColor = ContextCompat.getColor(this, R.color.switch_track_gray)
        btnWifi.setImageResource(R.drawable.ic_wifi_24)

        btnWifi.backgroundTintList =
            ColorStateList.valueOf(if (connected) brandYellow else disconnectedColor)

        // Wi-Fi ikonu için kontrast
        btnWifi.imageTintList =
            ColorStateList.valueOf(if (connected) Color.BLACK else Color.WHITE)
    }

    private var wifiNetCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Compared after surrounding quotes are removed, ignoring case.
     */
    private val UWIS_SSID = "UWIS-system"

    /**
     * Checks the active network's WifiInfo first, then falls back to WifiManager.connectionInfo; a
     * match from either source is enough. Android reports SSIDs wrapped in double quotes, which
     * trim removes before the comparison.
     */
    private fun isConnectedToUwisSsid(): Boolean {
        // Aktif network wifi ise transportInfo üzerinden SSID oku
        val cm = getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork
        if (network != null) {
            val caps = cm.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                val wifiInfo = caps.transportInfo as? WifiInfo
                val ssidNoQuotes = wifiInfo?.ssid?.trim('"')
                if (!ssidNoQuotes.isNullOrBlank() &&
                    ssidNoQuotes.equals(UWIS_SSID, ignoreCase = true)
                ) return true
            }
        }

        // Covers the case where Wi-Fi is not the active network, for example while cellular
        // carries the default route, because the first check only looks at activeNetwork.
        val wm = getSystemService(WifiManager::class.java)
        val conn = wm.connectionInfo
        val legacySsid = conn?.ssid?.trim('"')
        if (!legacySsid.isNullOrBlank() &&
            legacySsid.equals(UWIS_SSID, ignoreCase = true)
        ) return true

        return false
    }

    private fun updateWifiChipNow() {
        setWifiChipConnected(isConnectedToUwisSsid())
    }

    private var internetNetCb: ConnectivityManager.NetworkCallback? = null

    private var cellNetCb: ConnectivityManager.NetworkCallback? = null

    private var basemapUpgradedAfterOfflineStart = false

    /**
     * Asks for a cellular network with internet and keeps the request alive while cellNetCb stays
     * registered; only prefChangeListener calls this, after releasing any earlier callback.
     */
    private fun preferCellularForTiles() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        cellNetCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    maybeReturnToOnline()
                }
            }

            // When cellular is lost, the basemap stack is normalised again and the controller
            // re-orders layers, inside runOnUiThread because ConnectivityManager calls back on its
            // own thread.
            override fun onLost(network: Network) {
                runOnUiThread {
                    maybeFallbackToOffline()
                    // Güvenli tarafta kal: stack'i normalize + görünürlük
                    mapObj?.getStyle { st ->
                        if (::basemapManager.isInitialized) {
                            basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
                        }
                        controller?.normalizeMapStack(st)
                    }
                }
            }
        }
        cm.requestNetwork(req, cellNetCb!!)
    }

    private var boundToCellular = false

    /**
     * Set from connectionSetupReceiver's pending extra; showConnectionSetupPrompt shows a dialog
     * only while it is true.
     */
    private var connectionSetupPending = false
    private var connectionSetupDialog: AlertDialog? = null

    private fun maybeFallbackToOffline() {
        // Otomatik online/offline geçişi yapılmaz.
    }

    private fun maybeReturnToOnline() {
        // Otomatik geri dönüş yapılmaz.
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Queries the service with UWIS_QUERY_CONNECTION_SETUP; any UWIS_CONNECTION_SETUP reply
        // reaches connectionSetupReceiver, and the posted call below shows the prompt if the
        // pending flag is already set.
        startService(
            Intent(this, UwisForegroundService::class.java).setAction("UWIS_QUERY_CONNECTION_SETUP")
        )
        // Posted so the prompt opens after resuming has finished and the RESUMED check inside
        // passes.
        mapView.post { showConnectionSetupPrompt() }
        syncCustomLayersFromStore()   // Activity aktif olunca store'u tekrar uygula
        if (isStyleReady && ImportedTracksStore.all().isNotEmpty()) {
            controller?.renderImportedTracks()
        }
        if (isStyleReady) {
            controller?.renderImportedTracks()
        }
        // Re-reads the per-map opacity preferences, which may have changed in settings while the
        // activity was paused.
        applyAllCustomOpacitiesFromPrefs()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    /**
     * Makes the pending list match the store's enabled maps. When the style is ready, it removes
     * active custom layers the store no longer enables; for example, active {a, b} with enabled
     * {b, c} removes a, then applyPendingCustomLayers adds b and c. Otherwise the list waits for
     * onStyleReady.
     */
    private fun syncCustomLayersFromStore() {
        val enabled = CustomMapsStore.load(this).filter { it.enabled }
        val enabledIds = enabled.map { it.id }.toSet()

        // store’daki aktiflerle sync : pending kuyruğu temizle ve güncelle
        pendingEnabledCustomMaps.clear()
        pendingEnabledCustomMaps += enabled

        if (::basemapManager.isInitialized && isStyleReady) {
            val active = basemapManager.listActiveCustomIds()
            val toRemove = active.minus(enabledIds)
            if (toRemove.isNotEmpty()) {
                toRemove.forEach { id ->
                    Log.i("UWIS/CUSTOM", "sync: removing disabled custom id=$id")
                    basemapManager.remove(id)
                }
            }
            // style hazırsa hemen uygula
            applyPendingCustomLayers()
        }
    }

    /**
     * Returns without showing when nothing is pending, a dialog is already open, or the activity
     * is finishing or not resumed; the pending flag is left unchanged so a later call can still
     * show the dialog.
     */
    private fun showConnectionSetupPrompt() {
        if (
            !connectionSetupPending ||
            connectionSetupDialog != null ||
            isFinishing ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) return

        // Both answers clear the pending flag and send UWIS_DISMISS_CONNECTION_SETUP to the
        // service; only Read setups also calls requestSetup, and back or outside-tap counts as
        // Later.
        fun decide(read: Boolean) {
            connectionSetupPending = false

            startService(
                Intent(this, UwisForegroundService::class.java)
                    .setAction("UWIS_DISMISS_CONNECTION_SETUP")
            )

            if (read) {
                UwisForegroundService.requestSetup(this)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("UWIS Main connected")
            .setMessage("Read the current system setups from Main? This updates the setups stored in Viewer and does not change Main's settings.")
            .setPositiveButton("Read setups") { _, _ -> decide(true) }
            .setNegativeButton("Later") { _, _ -> decide(false) }
            .setOnCancelListener { decide(false) }
            .create()

        // Clearing the reference on every dismiss, including dismiss() from the receiver or
        // onStop, lets the next pending notice open a fresh dialog.
        dialog.setOnDismissListener { connectionSetupDialog = null }
        dialog.show()
        dialog.window?.setBackgroundDrawable(Color.rgb(8, 30, 42).toDrawable())

        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.WHITE)
        // The buttons exist only after show(), so their colours are set here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(255, 210, 0))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(255, 210, 0))

        connectionSetupDialog = dialog
    }

    /**
     * Tells the service to stop, then finishes the activity and removes its task from recents.
     */
    private fun exitApp() {
        ContextCompat.startForegroundService(
            this, Intent(this, UwisForegroundService::class.java).setAction("UWIS_STOP_SERVICE")
        )
        finishAndRemoveTask()
    }

    // Configuration değiştiğinde header yüksekliği değişebilir—compass margin güncelle.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateCompassAvoidHeader()
    }

    // === MapLibre: AlarmCenter -> kuyruk + göster ===
    private val alarmListener = object : AlarmListener {
        // Added to AlarmCenter in onStart and removed in onStop, so alarms only reach this
        // activity while it is started.
        override fun onAlarm(event: AlarmEvent) {
            enqueueAlarm(event)
        }
    }
    // === MapLibre: AlarmCenter -> kuyruk + göster SON ===

    // For alarm display
    private var current: QueuedAlarm? = null
    /**
     * Holds the alarms waiting behind current; at most one alarm shows at a time, and the rest
     * wait here, including one pushed back by a more urgent alarm.
     */
    private val alarmQueue = PriorityQueue<QueuedAlarm>(QueuedAlarmOrder)
    private val mainHandler: Handler by lazy(MainHandlerFactory)
    /**
     * Kept as a single Runnable so removeCallbacks can cancel the pending auto-hide before a new
     * timer is posted.
     */
    private val hideRunnable = Runnable { dismissCurrentAlarm() }
    private val seqGen = AtomicLong(0)

    // === MapLibre: basemap hafızası ===
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    /**
     * Reacts only to pref_base_map, and only once basemapManager exists: it sets the base,
     * re-registers every enabled custom map, restacks, and then hides the four offline fallback
     * layers. A failure while re-registering is logged, and the restack still runs.
     */
    private val baseMapPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "pref_base_map" && ::basemapManager.isInitialized) {
            // the same base as applyBasemapFromPrefs, which prefChangeListener runs for this key too
            val base = resolveInitialBaseFromPrefs()
            basemapManager.setBase(base)

            // Basemap değişince etkin custom haritaları tekrar uygula
            val error = runCatching {
                CustomMapsStore.load(this).filter { it.enabled }.forEach { m ->
                    basemapManager.registerAndShow(m)
                }
            }.exceptionOrNull()
            if (error != null) {
                Log.w("UWIS/CUSTOM", "re-apply after basemap change failed: ${error.message}")
            }

            basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
            mapObj?.getStyle { style ->
                style.getLayer("offline-bg")?.setProperties(PropertyFactory.visibility("none"))
                style.getLayer("offline-ne-admin-lyr")?.setProperties(PropertyFactory.visibility("none"))
                style.getLayer("offline-ne-coast-lyr")?.setProperties(PropertyFactory.visibility("none"))
                style.getLayer("offline-ne-coast-lyr-emergency")?.setProperties(PropertyFactory.visibility("none"))
            }
        }
    }

    /**
     * Applies settings changes live while the activity is started; keys not listed here are
     * ignored.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
        when (key) {
            "pref_tiles_over_cellular" -> {
                // one request at a time: the previous one is released, switching off releases it
                cellNetCb?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) } }
                cellNetCb = null
                if (sp.getBoolean(key, true)) preferCellularForTiles()
            }

            "pref_show_user_location" -> {
                // When location is off or permission is missing, updates stop; removeUpdates is
                // wrapped in runCatching so any exception it throws is swallowed.
                showUserLocation = sp.getBoolean(key, true)
                controller?.setUserLocationVisible(showUserLocation)
                if (showUserLocation && hasFineLocationPermission()) {
                    startLocationUpdates()
                    bestLastKnownLocation()?.let { l ->
                        controller?.updateUserLocation(l.longitude, l.latitude)
                    }
                } else {
                    runCatching { locationManager.removeUpdates(locListener) }
                }
            }

            "pref_map_basemap_mode", "pref_map_satellite_default", "pref_base_map" -> applyBasemapFromPrefs()

            "pref_autosave" -> TrackLogger.init(applicationContext, sp.getBoolean(key, true))
        }
    }

    /**
     * Has no action check: an intent without a status extra leaves the text unchanged, and that
     * covers the Wi-Fi actions registerAppReceiver also adds to its filter.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            val text = i?.getStringExtra("status")
            if (text != null) {
                status.text = text
            }
        }
    }

    /**
     * Starts a prepared setup sync toward the IP in EXTRA_TARGET_IP; a missing IP falls back to
     * the buoy_ip setting.
     */
    private val prepareReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i == null || i.action != "UWIS_PREPARE_SETUP") return
            val ip = i.getStringExtra("EXTRA_TARGET_IP")
            startSetupSyncFlowPrepared(ip)
        }
    }

    /**
     * Shows the RX diagnostic line; missing extras show as 0, -1 and 0.
     */
    private val rxReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent != null && intent.action == "UWIS_RX") {
                val count = intent.getIntExtra("rx_count", 0)
                val type = intent.getIntExtra("rx_type", -1)
                val len = intent.getIntExtra("rx_len", 0)
                status.text = getString(R.string.rx_diag, count, type, len)
            }
        }
    }

    /**
     * Created as a property so it exists before the activity starts, as registerForActivityResult
     * requires. The result map is ignored and permissions are checked again, so a partial grant
     * still reports no access.
     */
    private val permReq: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            if (hasAllPerms()) startUwisService()
            else status.text = getString(R.string.no_access_connect_wifi)
        }

    /**
     * A pending=false notice closes any open prompt; pending=true tries to show it, subject to the
     * guards in showConnectionSetupPrompt.
     */
    private val connectionSetupReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i?.action != "UWIS_CONNECTION_SETUP") return
            connectionSetupPending = i.getBooleanExtra("pending", false)
            if (!connectionSetupPending) {
                connectionSetupDialog?.dismiss()
                connectionSetupDialog = null
                return
            }
            showConnectionSetupPrompt()
        }
    }

    private val buoyVisibleReceiver = BuoyVisibleReceiver()

    /**
     * Updates the shared pause button label: paused shows Continue, otherwise Pause.
     */
    private val pauseReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i != null && i.action == "UWIS_PAUSE_STATE") {
                val paused = i.getBooleanExtra("paused", false)
                findViewById<Button>(R.id.btnTogglePause).text =
                    getString(if (paused) R.string.btn_continue else R.string.btn_pause)
            }
        }
    }

    /**
     * Applies a previewed base only when the style is ready; earlier previews are dropped, an
     * intent without a mode is ignored, and unknown modes become OSM.
     */
    private val basemapPreviewReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (::basemapManager.isInitialized && isStyleReady && i != null) {
                val mode = i.getStringExtra("com.example.uwisviewer.maps.EXTRA_BASEMAP_MODE") ?: return
                val base = when (mode) {
                    "osm" -> MapBasemapManager.Base.OSM
                    "offline" -> MapBasemapManager.Base.OFFLINE
                    "satellite" -> MapBasemapManager.Base.SATELLITE
                    else -> MapBasemapManager.Base.OSM
                }
                basemapManager.setBase(base)
                basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
                mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
            }
        }
    }

    /**
     * Looks the map up in CustomMapsStore by id. Enabled with a stored map means it is added;
     * every other case, including an id no longer in the store, means it is hidden and removed.
     */
    private val customMapToggledReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i == null) return
            val id = i.getStringExtra("extra_id") ?: return
            val enabled = i.getBooleanExtra("extra_enabled", false)
            val map = CustomMapsStore.load(this@MainActivity).firstOrNull { it.id == id }

            if (::basemapManager.isInitialized && isStyleReady) {
                if (enabled && map != null) {
                    Log.i(
                        "UWIS/CUSTOM",
                        "will add (toggle) id=${map.id} type=${map.type} path=${map.localPath}${map.minZoom}..${map.maxZoom}]"
                    )
                    basemapManager.registerAndShow(map)
                } else {
                    basemapManager.forceHide(id)
                    basemapManager.remove(id)
                }
                basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
                mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
                return
            }

            // Style hazır değil: değişikliği beklet
            if (enabled && map != null) {
                // Before the style is ready, the latest toggle wins: enabling takes the id out of
                // the disabled set and replaces any queued copy of the map, while disabling drops
                // the queued map and records the id for onStyleReady.
                pendingDisabledCustomIds.remove(id)
                pendingEnabledCustomMaps.removeAll(CustomMapIdMatcher(id))
                pendingEnabledCustomMaps.add(map)
                return
            }
            pendingEnabledCustomMaps.removeAll(CustomMapIdMatcher(id))
            pendingDisabledCustomIds.add(id)
        }
    }

    private val customMapOpacityReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i == null) return
            val id = i.getStringExtra("extra_id") ?: return
            // Out-of-range percentages are clamped, for example 150 becomes 100 and -5 becomes 0,
            // and are then mapped to 0..1.
            val pct = i.getIntExtra("extra_opacity_pct", 100).coerceIn(0, 100)
            // Without a ready style the value is not kept here; onStyleReady and onResume later
            // re-read the opacity preferences.
            if (::basemapManager.isInitialized && isStyleReady) {
                basemapManager.setOpacity(id, pct / 100f)
            }
        }
    }

    /**
     * A removed map is always dropped from the pending list, but its layer is only removed now if
     * the style is ready.
     */
    private val customMapRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i == null) return
            val id = i.getStringExtra("extra_custom_map_id") ?: return
            pendingEnabledCustomMaps.removeAll(CustomMapIdMatcher(id))
            if (::basemapManager.isInitialized && isStyleReady) {
                basemapManager.forceHide(id)
                basemapManager.remove(id)
                basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
                mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
            }
        }
    }

    /**
     * Owns the setup sync state; currentStaticMarks, currentAlarms and currentDivers feed the
     * static marks and the send-alarm dialog.
     */
    private val setupMgr = SetupSyncManager()

    /**
     * Runs a sync toward targetIp for SetupStarter. onStart wipes diver aliases and marks so only
     * the incoming setup remains, diver and static mark items are written as they arrive, and a
     * successful finish replaces the controller's static marks.
     */
    override fun startSetupNow(targetIp: String) {
        val started = setupMgr.startIfNeeded(
            RequestSetupFromUnit(this, targetIp),
            object : SetupSyncManager.Callback {
                override fun onStart() {
                    DiverDirectory.clear()
                    MarkDirectory.clearAll()
                }

                override fun onMasterSetup(info: PacketRouter.MasterSetup) {
                }

                override fun onProgress(diversCollected: Int, diversTotal: Int?) {
                }

                override fun onDiverSetup(item: PacketRouter.DiverSetup) {
                    // Gelen diver’ı dizine yaz
                    DiverDirectory.setAlias(item.diverId, item.alias)
                    DiverDirectory.setUnitSerial(item.diverId, item.unitSerial)
                }

                override fun onStaticMarkSetup(item: PacketRouter.StaticMarkSetup) {
                    controller?.upsertStaticMark(item.id, item.lon, item.lat, item.alias, item.depthMeters)
                }

                override fun onAlarmSetup(item: PacketRouter.AlarmSetup) {
                }

                // Moves to the UI thread before touching controller and pendingStaticMarks; if the
                // map is not ready yet, the marks wait in pendingStaticMarks.
                override fun onFinish(success: Boolean, reason: String?) {
                    runOnUiThread {
                        if (success) {
                            // Statikleri controller'a ver; hazır değilse pending olarak sakla
                            val st = setupMgr.currentStaticMarks().map {
                                MapController.StaticMark(it.id, it.lon, it.lat, it.alias, it.depthMeters)
                            }
                            if (controller != null) {
                                controller?.setStaticMarks(st)
                            } else {
                                // map daha init olmadıysa bekle
                                pendingStaticMarks = st
                            }
                        }
                    }
                }

                override fun onError(msg: String) {
                }
            },
            SetupSyncManager.Timeouts(7000L, 30_000L)
        )
        // A false return from startIfNeeded is treated as a sync already running, and this request
        // is only logged.
        if (!started) {
            Log.d("UWIS/SETUP", "startSetupNow: already running, ignored")
        }
    }

    // Setup akışını başlat (IP’yi ayarlardan al)
    private fun startSetupSyncFlow(trigger: SetupTrigger = SetupTrigger.MANUAL, ipOverride: String? = null) {
        // ipOverride wins over the buoy_ip setting. A prepared start uses 3000 ms as the first
        // timeout and a manual one 7000 ms, both with 30000 ms as the second.
        val targetIp = ipOverride ?: obtainBuoyIpFromSettingsOrDefault()
        val prepared = (trigger == SetupTrigger.PREPARED)
        val started = setupMgr.startIfNeeded(
            RequestSetupUnlessPrepared(prepared, this, targetIp),
            object : SetupSyncManager.Callback {
                override fun onStart() {
                    DiverDirectory.clear()
                    MarkDirectory.clearAll()
                }

                override fun onMasterSetup(info: PacketRouter.MasterSetup) { }
                override fun onProgress(diversCollected: Int, diversTotal: Int?) { }

                override fun onDiverSetup(item: PacketRouter.DiverSetup) {
                    DiverDirectory.setAlias(item.diverId, item.alias)
                    DiverDirectory.setUnitSerial(item.diverId, item.unitSerial)
                }

                override fun onStaticMarkSetup(item: PacketRouter.StaticMarkSetup) {
                    controller?.upsertStaticMark(item.id, item.lon, item.lat, item.alias, item.depthMeters)
                }

                override fun onAlarmSetup(item: PacketRouter.AlarmSetup) { }

                override fun onFinish(success: Boolean, reason: String?) {
                    runOnUiThread {
                        if (success) {
                            val st = setupMgr.currentStaticMarks().map {
                                MapController.StaticMark(it.id, it.lon, it.lat, it.alias, it.depthMeters)
                            }
                            if (controller != null) controller?.setStaticMarks(st) else pendingStaticMarks = st
                        } else {
                            Log.w("UWIS/SETUP", "Finish (fail): $reason")
                        }
                    }
                }

                override fun onError(msg: String) { Log.w("UWIS/SETUP", "Error: $msg") }
            },
            SetupSyncManager.Timeouts(if (prepared) 3000L else 7000L, 30_000L)
        )
        if (!started) {
            Log.d("UWIS/SETUP", "startSetupSyncFlow($trigger): already running, ignored")
        }
    }

    private fun startSetupSyncFlowPrepared(ip: String?) {
        startSetupSyncFlow(SetupTrigger.PREPARED, ip)
    }

    /**
     * Reads buoy_ip from the private "uwis" preferences and returns an empty string when the key
     * is absent, so callers always get a non-null value.
     */
    private fun obtainBuoyIpFromSettingsOrDefault(): String {
        return getSharedPreferences("uwis", MODE_PRIVATE).getString("buoy_ip", "") ?: ""
    }

    /**
     * A new alarm shows at once when nothing is showing. Otherwise a lower priority number
     * preempts: with current at 2, a new 1 puts current back in the queue and shows the new one,
     * while a new 2 or 3 waits in the queue. Equal priority never preempts.
     */
    private fun enqueueAlarm(ev: AlarmEvent) {
        val qa = QueuedAlarm(seqGen.incrementAndGet(), ev)
        val cur = current
        if (cur == null) {
            showAlarmNow(qa)
            return
        }
        // yeni alarm daha acil → preempt
        if (ev.priority < cur.event.priority) {
            alarmQueue.offer(cur)
            showAlarmNow(qa)
        } else {
            alarmQueue.offer(qa)
        }
    }

    /**
     * current is set before the banner is built because showAlarmBanner reads its priority; any
     * earlier auto-hide is cancelled and a new 60-second one is posted.
     */
    private fun showAlarmNow(qa: QueuedAlarm) {
        current = qa
        showAlarmBanner(qa.event.title, qa.event.body)
        mainHandler.removeCallbacks(hideRunnable)
        mainHandler.postDelayed(hideRunnable, 60_000)
    }

    /**
     * Text is white on dark priority colours and black on light ones.
     */
    private fun applyBannerStyleForPriority(banner: TextView, priority: Int) {
        val color = AlertTheme.colorForPriority(priority)
        banner.setBackgroundColor(color)
        val fg = if (AlertTheme.isDark(color)) Color.WHITE else Color.BLACK
        banner.setTextColor(fg)
    }

    private fun showAlarmBanner(title: String, body: String) {
        // If the layout has no banner view, nothing is displayed, while current and the auto-hide
        // timer are still set by the caller.
        val banner = findViewById<TextView?>(R.id.alarmBanner) ?: return
        // Cancelling a running animation keeps an earlier fade from overriding the alpha and
        // visibility reset here.
        banner.animate().cancel()
        banner.text = getString(R.string.alarm_banner, title, body)
        banner.alpha = 1f
        banner.visibility = View.VISIBLE
        val priority = current?.event?.priority ?: 0
        applyBannerStyleForPriority(banner, priority)
        banner.setOnClickListener { dismissCurrentAlarm() }
    }

    /**
     * Hides the banner, stops the timer, tells the controller the alarm ended, then shows the next
     * queued alarm if there is one; the banner tap and the 60-second timer both call it.
     */
    private fun dismissCurrentAlarm() {
        val toClear = current
        val banner = findViewById<TextView?>(R.id.alarmBanner)
        banner?.animate()?.cancel()
        banner?.visibility = View.GONE
        banner?.alpha = 1f
        mainHandler.removeCallbacks(hideRunnable)
        current = null
        if (toClear != null) {
            controller?.endAlertForAlarm(toClear.event.alarmId)
        }
        alarmQueue.poll()?.let { showAlarmNow(it) }
    }

    private fun startUwisService() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, UwisForegroundService::class.java)
        )
    }

    /**
     * Does nothing before basemapManager exists; otherwise it applies the base from preferences
     * and restacks the layers.
     */
    private fun applyBasemapFromPrefs() {
        val base = resolveInitialBaseFromPrefs()
        if (::basemapManager.isInitialized) {
            basemapManager.setBase(base)
            basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
            mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
        }
    }

    /**
     * Unknown preview strings fall back to OSM, the same mapping basemapPreviewReceiver uses.
     */
    internal fun applyPreviewModeIfPossible() {
        val mode = lastPreviewMode
        if (mode != null && ::basemapManager.isInitialized && isStyleReady) {
            val base = when (mode) {
                "osm" -> MapBasemapManager.Base.OSM
                "offline" -> MapBasemapManager.Base.OFFLINE
                "satellite" -> MapBasemapManager.Base.SATELLITE
                else -> MapBasemapManager.Base.OSM
            }
            basemapManager.setBase(base)
            basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
            mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
        }
    }

    /**
     * Every filter built here also lists the Wi-Fi RSSI and state actions, plus the supplicant
     * state action on API 30 and lower, next to the given actions, so each receiver registered
     * this way must check the action or extras it needs.
     */
    private fun registerAppReceiver(receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter()
        filter.addAction("android.net.wifi.RSSI_CHANGED")
        filter.addAction("android.net.wifi.STATE_CHANGE")
        if (Build.VERSION.SDK_INT <= 30) {
            filter.addAction("android.net.wifi.supplicant.STATE_CHANGE")
        }
        for (a in actions) {
            filter.addAction(a)
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Swallows the exception thrown when the receiver is not registered.
     */
    private fun unregisterAppReceiver(receiver: BroadcastReceiver) {
        runCatching { unregisterReceiver(receiver) }
    }

    // === MapLibre: alarm dinleyiciyi yaşam döngüsüne bağla ===
    override fun onStart() {
        super.onStart()
        mapView.onStart()
        ContextCompat.registerReceiver(
            this,
            customMapOpacityReceiver,
            IntentFilter("com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_OPACITY_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // These flags record which receivers this start registered, so safeUnregister in onStop
        // removes only those.
        isCustomMapOpacityRegistered = true

        ContextCompat.registerReceiver(
            this,
            customMapToggledReceiver,
            IntentFilter("com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_TOGGLED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        isCustomMapToggledRegistered = true

        ContextCompat.registerReceiver(
            this,
            customMapRemovedReceiver,
            IntentFilter("com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_REMOVED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        isCustomMapRemovedRegistered = true

        // Both prefChangeListener and baseMapPrefsListener are registered on the default
        // preferences, so a pref_base_map change runs both of them.
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            registerOnSharedPreferenceChangeListener(prefChangeListener)
        }
        prefs.registerOnSharedPreferenceChangeListener(baseMapPrefsListener)

        // These six receivers share registerAppReceiver's filter, with each one's own action added
        // to it.
        registerAppReceiver(buoyVisibleReceiver, "UWIS_BUOY_VISIBLE")
        registerAppReceiver(connectionSetupReceiver, "UWIS_CONNECTION_SETUP")
        registerAppReceiver(statusReceiver, "UWIS_STATUS")
        registerAppReceiver(rxReceiver, "UWIS_RX")
        registerAppReceiver(pauseReceiver, "UWIS_PAUSE_STATE")
        registerAppReceiver(prepareReceiver, "UWIS_PREPARE_SETUP")

        ContextCompat.registerReceiver(
            this,
            importsReceiver,
            IntentFilter("com.example.uwisviewer.ACTION_IMPORTS_UPDATED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Registered only when no callback exists; onStop unregisters and nulls it, so each start
        // has one. Removing the internet capability lets a Wi-Fi access point without internet
        // still match.
        if (wifiNetCb == null) {
            wifiNetCb = object : ConnectivityManager.NetworkCallback() {
                // ConnectivityManager calls these on its own thread; the chip is a view
                override fun onAvailable(network: Network) {
                    runOnUiThread { updateWifiChipNow() }
                }

                override fun onLost(network: Network) {
                    runOnUiThread { updateWifiChipNow() }
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) runOnUiThread { updateWifiChipNow() }
                }
            }
            getSystemService(ConnectivityManager::class.java).registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(), wifiNetCb!!
            )
        }
        // Sets the chip right away instead of waiting for the first network callback.
        updateWifiChipNow()

        // Re-reads autosave and user-location preferences, which may have changed while the
        // activity was stopped and prefChangeListener was not registered.
        TrackLogger.init(applicationContext, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_autosave", true))
        showUserLocation =
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_show_user_location", true)
        controller?.setUserLocationVisible(showUserLocation)

        // Location updates run only while the activity is started, location is shown and fine
        // location is granted; the last known fix is drawn at once so the user dot does not wait
        // for the first update.
        if (showUserLocation && hasFineLocationPermission()) {
            startLocationUpdates()
            bestLastKnownLocation()?.let { l ->
                controller?.updateUserLocation(l.longitude, l.latitude)
            }
        } else {
            runCatching { locationManager.removeUpdates(locListener) }
        }

        // Asks the service for its current state now that the receivers above are registered to
        // hear the reply.
        ContextCompat.startForegroundService(
            this, Intent(this, UwisForegroundService::class.java)
                .setAction("UWIS_QUERY_STATE")
        )
        // === MapLibre: AlarmCenter dinleyiciyi bağla ===
        AlarmCenter.start(applicationContext)
        // AlarmCenter is started and the listener added here; onStop removes the listener and then
        // stops AlarmCenter.
        AlarmCenter.addListener(alarmListener)

        // A pending preview takes precedence over the saved preferences.
        if (lastPreviewMode != null) {
            applyPreviewModeIfPossible()
        } else {
            applyBasemapFromPrefs()
        }
    }

    override fun onStop() {
        // === MapLibre: AlarmCenter dinleyiciyi ayır ===
        AlarmCenter.removeListener(alarmListener)
        AlarmCenter.stop()

        // Event-based receiver’lar -> onStart’ta kaydettiklerin
        unregisterAppReceiver(statusReceiver)
        unregisterAppReceiver(rxReceiver)
        unregisterAppReceiver(pauseReceiver)
        unregisterAppReceiver(prepareReceiver)
        unregisterAppReceiver(buoyVisibleReceiver)
        unregisterAppReceiver(connectionSetupReceiver)
        // Dropping the pending flag and the dialog means the query in onResume has to report a
        // pending setup again before the prompt returns.
        connectionSetupPending = false
        connectionSetupDialog?.dismiss()
        connectionSetupDialog = null

        safeUnregister(
            customMapOpacityReceiver,
            { isCustomMapOpacityRegistered },
            { isCustomMapOpacityRegistered = false }
        )

        safeUnregister(
            customMapToggledReceiver,
            { isCustomMapToggledRegistered },
            { isCustomMapToggledRegistered = false }
        )

        safeUnregister(
            customMapRemovedReceiver,
            { isCustomMapRemovedRegistered },
            { isCustomMapRemovedRegistered = false }
        )

        // runtime listener'ı kaldır
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        }
        prefs.unregisterOnSharedPreferenceChangeListener(baseMapPrefsListener)

        // Unregistered and cleared so the next onStart registers a fresh callback.
        runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            wifiNetCb?.let { cm.unregisterNetworkCallback(it) }
            wifiNetCb = null
        }

        runCatching { unregisterReceiver(importsReceiver) }

        // Location updates stop whenever the activity is not started.
        runCatching { locationManager.removeUpdates(locListener) }

        // MapView stop is forwarded before the activity's own onStop runs.
        mapView.onStop()
        super.onStop()
    }

    // SendAlarmDialogFragment.Callbacks
    override fun sendRequestAlarm(alarmId: Int, recipients: List<Int>, allDivers: Boolean): Result<Unit> {
        // Sending depends on auth_success in uwis_auth_prefs; without it the dialog gets a failure
        // whose message is AUTH_REQUIRED, and nothing is sent.
        val prefs = getSharedPreferences("uwis_auth_prefs", MODE_PRIVATE)
        val isAuthorized = prefs.getBoolean("auth_success", false)

        if (!isAuthorized) {
            // Yetkisiz ise istek gönderilmez
            return Result.failure(IllegalStateException("AUTH_REQUIRED"))
        }
        // Errors from building the intent or starting the service come back as a failed Result
        // instead of an exception.
        return try {
            val intent = Intent(this, UwisForegroundService::class.java).apply {
                action = "UWIS_REQUEST_ALARM"
                putExtra("EXTRA_TARGET_IP", obtainBuoyIpFromSettingsOrDefault())
                putExtra("EXTRA_ALARM_ID", alarmId)
                putExtra("EXTRA_RECIPIENT_MASK", buildRecipientMask(recipients, allDivers))
            }
            ContextCompat.startForegroundService(this, intent)
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    // Alıcı diver ID'lerini (1 tabanlı) 13 baytlık bit maskesine kodla
    private fun buildRecipientMask(recipients: List<Int>, allDivers: Boolean): ByteArray {
        // Thirteen bytes hold 104 bits, one per diver id from 1 to 104, least significant bit
        // first. For id 10, idx 9 gives byte 1 and bit 1, so mask[1] gets 0x02 set. Ids above 104
        // land past byte 12 and are skipped, ids of 0 and below clamp to idx 0 and set diver 1's
        // bit, and allDivers sets all 104 bits.
        val mask = ByteArray(13)
        if (allDivers) {
            for (i in 0 until 13) mask[i] = 0xFF.toByte()
        } else {
            recipients.forEach { id ->
                val idx = (id - 1).coerceAtLeast(0)
                val byte = idx / 8
                val bit = idx % 8
                if (byte in 0 until 13) {
                    mask[byte] = (mask[byte].toInt() or (1 shl bit)).toByte()
                }
            }
        }
        return mask
    }

    // Liste: sadece SetupSyncManager'da bulunan alarm'lar, aliası yoksa "Alarm #<id>"
    // SendAlarmDialogFragment.Callbacks
    override fun getActiveAlarms(): List<SendAlarmDialogFragment.AlarmUi> {
        // Alarms come from the last setup sync; a blank or missing alias becomes "Alarm #<id>",
        // and a blank description becomes null.
        return setupMgr.currentAlarms().map { a ->
            val name = a.alias?.takeIf { it.isNotBlank() } ?: "Alarm #${a.alarmId}"
            SendAlarmDialogFragment.AlarmUi(
                a.alarmId,
                name,
                a.description?.takeIf { it.isNotBlank() }
            )
        }
    }

    override fun getActiveDivers(): List<SendAlarmDialogFragment.DiverUi> {
        // Display names come from DiverDirectory, which the setup sync callbacks fill with aliases
        // and unit serials.
        return setupMgr.currentDivers().map { d ->
            SendAlarmDialogFragment.DiverUi(
                d.diverId,
                DiverDirectory.displayName(d.diverId)
            )
        }
    }

    /**
     * Releases the network callbacks held by this activity first, then the measure tool, the
     * controller and the MapView, and lastly the application-context preview receiver from
     * onCreate.
     */
    override fun onDestroy() {
        val cm = getSystemService(ConnectivityManager::class.java)
        internetNetCb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        internetNetCb = null
        cellNetCb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        cellNetCb = null

        // Process bağını bıraktığımızdan emin ol
        if (boundToCellular) {
            // Passing null returns the process to the default network.
            cm.bindProcessToNetwork(null)
            boundToCellular = false
        }

        measureTool?.dispose()
        measureTool = null

        controller?.dispose()
        mapView.onDestroy()
        runCatching { applicationContext.unregisterReceiver(basemapPreviewReceiver) }
        super.onDestroy()
    }

    private var isCustomMapRemovedRegistered: Boolean = false
    private var isCustomMapToggledRegistered: Boolean = false

    private var isCustomMapOpacityRegistered: Boolean = false

    /**
     * Custom map changes that arrived before the style was ready; onStyleReady handles the
     * disabled ids first and then adds the maps.
     */
    private val pendingEnabledCustomMaps = mutableListOf<CustomMap>()
    private val pendingDisabledCustomIds = mutableSetOf<String>()

    /**
     * Unregisters only when the flag says the receiver was registered, then clears the flag;
     * errors from unregisterReceiver are ignored.
     */
    private fun safeUnregister(
        receiver: BroadcastReceiver,
        flagGetter: () -> Boolean,
        flagSetter: (Boolean) -> Unit
    ) {
        if (!flagGetter()) return
        runCatching { unregisterReceiver(receiver) }
        flagSetter(false)
    }

    override fun onLowMemory() {
        super.onLowMemory(); mapView.onLowMemory()
    }

    /**
     * Draws every fix. On the first fix it moves the camera there once, marks the initial view as
     * set and turns auto-fit off apart from one allowed fit. If the map is not ready, the point is
     * kept in pendingCenterLatLng and didCenterToUserAtStart stays false, so a later fix tries
     * again.
     */
    private val locListener = LocationListener { loc ->
        controller?.updateUserLocation(loc.longitude, loc.latitude)
        if (!didCenterToUserAtStart) {
            val cur = LatLng(loc.latitude, loc.longitude)
            mapObj?.let { map ->
                map.moveCamera(CameraUpdateFactory.newLatLng(cur))
                didCenterToUserAtStart = true
                controller?.markInitialViewSet()
                controller?.setAutoFitEnabled(false)
                controller?.allowOneTimeAutoFit()
            } ?: run {
                pendingCenterLatLng = cur
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets another screen bring this activity back with EXTRA_RENDER_IMPORTS to redraw
        // imported tracks, deferred if the style has not loaded yet.
        if (intent.getBooleanExtra("EXTRA_RENDER_IMPORTS", false)) {
            requestRenderImportedTracks()
        }
    }

    internal fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Keeps the newest fix by time across gps, network and passive; a tie keeps the earlier
     * provider, so gps wins over network at equal times. Providers that are missing or refused are
     * skipped, and null means none had a fix or permission is missing.
     */
    @SuppressLint("MissingPermission")
    internal fun bestLastKnownLocation(): Location? {
        if (!hasFineLocationPermission()) return null
        var best: Location? = null
        for (provider in listOf("gps", "network", "passive")) {
            try {
                val l = locationManager.getLastKnownLocation(provider) ?: continue
                if (best != null && l.time <= best.time) continue
                best = l
            } catch (_: SecurityException) {
            } catch (_: IllegalArgumentException) {
            }
        }
        return best
    }

    /**
     * Requests updates from gps and from network, each only when enabled, every 1000 ms with no
     * minimum distance, delivered to locListener on the main looper. A disabled provider is simply
     * skipped.
     */
    @SuppressLint("MissingPermission")
    internal fun startLocationUpdates() {
        if (!hasFineLocationPermission()) return
        try {
            if (locationManager.isProviderEnabled("gps")) {
                locationManager.requestLocationUpdates("gps", 1000L, 0f, locListener, mainLooper)
            }
        } catch (_: SecurityException) {
        }
        try {
            if (locationManager.isProviderEnabled("network")) {
                locationManager.requestLocationUpdates("network", 1000L, 0f, locListener, mainLooper)
            }
        } catch (_: SecurityException) {
        }
    }

    /**
     * Marks the style ready, redraws imported tracks, installs the custom tile protocol, then
     * applies the custom map changes that waited for the style. basemapManager must already be
     * initialized, since it is used here without a check. Each pending removal or addition is
     * caught on its own, so one failing map does not stop the rest.
     */
    internal fun onStyleReady(style: Style) {
        isStyleReady = true
        if (ImportedTracksStore.all().isNotEmpty()) {
            controller?.renderImportedTracks()
        }
        if (pendingRenderImports) {
            pendingRenderImports = false
            controller?.renderImportedTracks()
        }

        CustomTileRegistry.installCustomProtocol(applicationContext)
        CustomTileRegistry.dumpRegisteredBackends()

        // Style hazır olmadan gelen kapatma/açma isteklerini uygula
        if (pendingDisabledCustomIds.isNotEmpty()) {
            // Copied and cleared before the loop so iteration works on a snapshot.
            val ids = pendingDisabledCustomIds.toList()
            pendingDisabledCustomIds.clear()
            for (id in ids) {
                try {
                    basemapManager.forceHide(id)
                    basemapManager.remove(id)
                } catch (e: Throwable) {
                    Log.w("UWIS/CUSTOM", "pending remove failed for id=$id: ${e.message}")
                }
            }
        }
        if (pendingEnabledCustomMaps.isNotEmpty()) {
            val maps = pendingEnabledCustomMaps.toList()
            pendingEnabledCustomMaps.clear()
            for (m in maps) {
                try {
                    basemapManager.registerAndShow(m)
                } catch (e: Throwable) {
                    Log.w("UWIS/CUSTOM", "pending add failed for id=${m.id}: ${e.message}")
                }
            }
        }

        // Opacities are applied after the additions so newly registered layers get their stored
        // values before the stack is normalised.
        applyAllCustomOpacitiesFromPrefs()
        basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
        mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
        DebugLayerHelper.dumpStyleLayers(style)
    }

    /**
     * Logs and registers every pending map, then clears the list and restacks; errors from
     * registerAndShow are not caught here, unlike in onStyleReady.
     */
    private fun applyPendingCustomLayers() {
        if (!::basemapManager.isInitialized || !isStyleReady || pendingEnabledCustomMaps.isEmpty()) return
        for (m in pendingEnabledCustomMaps) {
            Log.i(
                "UWIS/CUSTOM",
                "will add id=${m.id} type=${m.type} uri=${m.uri} path=${m.localPath}${m.minZoom}..${m.maxZoom}]"
            )
        }
        for (m in pendingEnabledCustomMaps) {
            basemapManager.registerAndShow(m)
        }
        pendingEnabledCustomMaps.clear()
        basemapManager.normalizeBasemapsUnderAnchorAndReapplyVisibility()
        mapObj?.getStyle { st -> controller?.normalizeMapStack(st) }
    }

    /**
     * Opacity is stored per map under custom_opacity_<id> as a percentage, default 100 and clamped
     * to 0..100; for example, 40 becomes 0.4f.
     */
    private fun applyAllCustomOpacitiesFromPrefs() {
        if (!::basemapManager.isInitialized || !isStyleReady) return
        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        fun prefKeyOpacity(id: String) = "custom_opacity_$id"

        for (m in CustomMapsStore.load(this)) {
            val pct = sp.getInt(prefKeyOpacity(m.id), 100).coerceIn(0, 100)
            basemapManager.setOpacity(m.id, pct / 100f)
        }
    }

    /**
     * Keeps the compass below the header: the top margin is the header height plus 8 dp while the
     * header is visible, otherwise 16 dp. At density 2.0 with a 112 px header, that gives a top
     * margin of 128 px and a right margin of 32 px.
     */
    private fun updateCompassAvoidHeader() {
        val header = findViewById<View>(R.id.headerBar)!!
        val top = if (header.visibility == View.VISIBLE) header.height + dpToPx(8) else dpToPx(16)
        val right = dpToPx(16)
        mapObj?.uiSettings?.let { ui ->
            ui.setCompassGravity(Gravity.TOP or Gravity.END)
            ui.setCompassMargins(0, top, right, 0)
        }
    }

    /**
     * Fades the splash out over 400 ms while the logo scales up slightly, and resets alpha to 1
     * after hiding so the view is opaque if shown again. It does nothing if the splash is missing
     * or already hidden.
     */
    internal fun hideMapSplash() {
        val splash = findViewById<View>(R.id.mapSplash)
        if (splash == null || splash.visibility != View.VISIBLE) return
        findViewById<View>(R.id.mapSplashLogo)?.animate()?.scaleX(1.05f)?.scaleY(1.05f)?.setDuration(120)?.start()
        splash.animate().alpha(0f).setDuration(400).withEndAction {
            splash.visibility = View.GONE
            splash.alpha = 1f
        }.start()
    }

    /**
     * Truncates toward zero; for example, 24 dp at density 2.625 gives 63 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    internal fun Style.dumpBasemapState(tag: String = "MAPDB") {
        fun vis(id: String): String = getLayer(id)?.visibility?.value ?: ""
        fun rop(id: String): String = getLayerAs<RasterLayer>(id)?.rasterOpacity?.value?.toString() ?: ""
        fun src(id: String): String = if (getSource(id) != null) "" else ""

        Log.d(tag, "---- BASEMAP STATE ----")
        Log.d(tag, "${src("")}${vis("")}${rop("")}")
        Log.d(tag, "${src("")}${vis("")}${rop("")}")
        Log.d(
            tag,
            "FALLBACK bg=${vis("offline-bg")} admin=${vis("offline-ne-admin-lyr")} coast=${vis("offline-ne-coast-lyr")}"
        )
        Log.d(tag, "CUSTOM ANCHOR lyr=${vis("uwis-custom-anchor-lyr")}")
        Log.d(tag, "-----------------------")
    }

    private fun Style.setHidden(layerId: String) {
        getLayer(layerId)?.setProperties(PropertyFactory.visibility("none"))
    }

    /**
     * Hides the four offline fallback layers; any of them missing from the style is skipped.
     */
    internal fun Style.hideFallback() {
        setHidden("offline-bg")
        setHidden("offline-ne-admin-lyr")
        setHidden("offline-ne-coast-lyr")
        setHidden("offline-ne-coast-lyr-emergency")
    }
}

/**
 * Style URL loaded into the map inside onCreate's getMapAsync callback.
 */
private const val OFM_URL = "https://tiles.openfreemap.org/styles/liberty"
