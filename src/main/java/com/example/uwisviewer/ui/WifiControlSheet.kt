/*
 * Shows a bottom sheet with the current Wi-Fi SSID, signal strength and whether the link has
 * internet, is local only or is absent. show() attaches the inflated layout, wires the button that
 * opens the system Wi-Fi panel or settings, and registers a Wi-Fi network callback that lasts
 * until the sheet is dismissed. Each callback event moves to the UI thread and calls refresh().
 * refresh() reads the state again from ConnectivityManager and WifiManager and does not use the
 * callback arguments.
 */
package com.example.uwisviewer.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.uwisviewer.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class WifiControlSheet(private val activity: Activity) {

    private val dialog = BottomSheetDialog(activity)
    private val view = activity.layoutInflater.inflate(R.layout.sheet_wifi_control, null, false)
    private val tvSsid: TextView = view.findViewById(R.id.tvWifiSsid)
    private val tvSignal: TextView = view.findViewById(R.id.tvWifiSignal)
    private val tvStatus: TextView = view.findViewById(R.id.tvWifiStatus)
    private val cm = activity.getSystemService(ConnectivityManager::class.java)

    /**
     * The network argument is ignored, so any change on a matching Wi-Fi network triggers a full
     * refresh. runOnUiThread is needed because the callbacks arrive off the UI thread and refresh
     * writes to views.
     */
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            activity.runOnUiThread { refresh() }
        }

        override fun onLost(network: Network) {
            activity.runOnUiThread { refresh() }
        }

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            activity.runOnUiThread { refresh() }
        }
    }

    fun show() {
        dialog.setContentView(view)
        view.findViewById<Button>(R.id.btnOpenPanel).setOnClickListener {
            // Android 10 and later get the inline Wi-Fi panel; older versions fall back to the
            // full Wi-Fi settings screen.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent(Settings.Panel.ACTION_WIFI)
            } else {
                Intent(Settings.ACTION_WIFI_SETTINGS)
            }
            activity.startActivity(intent)
        }
        // The UWIS network has no internet, so the request must not require it.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            netCallback
        )
        // Pairs the unregister with the registration above, so the callback stops once the sheet
        // closes.
        dialog.setOnDismissListener { cm.unregisterNetworkCallback(netCallback) }
        // Fills the views before the sheet appears, since no callback may fire right away.
        refresh()
        dialog.show()
    }

    private fun refresh() {
        @Suppress("DEPRECATION")
        val wifiCaps = cm.allNetworks
            .mapNotNull { cm.getNetworkCapabilities(it) }
            .firstOrNull { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }

        // No Wi-Fi network gives not connected; a validated one gives connected with internet; any
        // other Wi-Fi network gives connected local only.
        tvStatus.setText(
            when {
                wifiCaps == null -> R.string.wifi_status_not_connected
                wifiCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> R.string.wifi_status_connected_internet
                else -> R.string.wifi_status_connected_local
            }
        )

        if (wifiCaps == null) {
            tvSsid.text = activity.getString(R.string.wifi_ssid_format, activity.getString(R.string.wifi_ssid_unknown))
            tvSignal.setText(R.string.wifi_signal_unknown)
            return
        }

        @Suppress("DEPRECATION")
        val info = activity.applicationContext.getSystemService(WifiManager::class.java).connectionInfo
        // WifiManager reports the SSID wrapped in double quotes, so "\"Lab\"" becomes Lab.
        val ssid = info?.ssid?.trim('"')
        val ssidText = when {
            // A real SSID wins. Without fine location permission the system hides the SSID as
            // UNKNOWN_SSID, so the missing permission is shown instead; otherwise the SSID shows
            // as unknown.
            !ssid.isNullOrBlank() && ssid != WifiManager.UNKNOWN_SSID -> ssid
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED -> activity.getString(R.string.wifi_perm_needed)
            else -> activity.getString(R.string.wifi_ssid_unknown)
        }
        tvSsid.text = activity.getString(R.string.wifi_ssid_format, ssidText)

        val rssi = info?.rssi
        // Values at or below -127 show as unknown; a reading of -65 is passed into
        // wifi_signal_format.
        if (rssi == null || rssi <= -127) {
            tvSignal.setText(R.string.wifi_signal_unknown)
        } else {
            tvSignal.text = activity.getString(R.string.wifi_signal_format, rssi)
        }
    }
}
