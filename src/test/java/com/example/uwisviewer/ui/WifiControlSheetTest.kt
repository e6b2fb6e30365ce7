/*
 * Robolectric test for WifiControlSheet, driven by shadow ConnectivityManager and WifiManager
 * state. The sheet first shows its "not connected" texts. A Wi-Fi network without internet is then
 * added, and its registered callback is fired by hand. The test then checks the SSID, the signal
 * and the status text. Last, it checks that the panel button opens the Wi-Fi settings panel and
 * that dismissing the sheet unregisters its network callback.
 */
package com.example.uwisviewer.ui

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.uwisviewer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiControlSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    /**
     * Reads the SSID, signal and status texts from the latest dialog, in that order.
     */
    private fun sheetTexts() = ShadowDialog.getLatestDialog().let { d ->
        listOf(R.id.tvWifiSsid, R.id.tvWifiSignal, R.id.tvWifiStatus).map { d.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun showsTheWifiNetworkAsItChangesAndOpensTheWifiPanel() {
        // Granted up front, so the sheet's read of the SSID is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Removes the shadow's default networks so the sheet starts with no connection.
        shadowOf(cm).clearAllNetworks()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        WifiControlSheet(activity).show()
        // With no network and no Wi-Fi info, each field shows its placeholder.
        assertEquals(listOf("SSID: unknown", "Signal: –", "Not connected"), sheetTexts())

        // UWIS Main's Wi-Fi: a local network without internet
        val network = ShadowNetwork.newInstance(7)
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        val info = ShadowWifiInfo.newInstance()
        // The SSID is set with surrounding quotes, and the sheet is expected to show it without
        // them.
        shadowOf(info).setSSID("\"UWIS-1234\"")
        shadowOf(info).setRssi(-55)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // The sheet registered exactly one callback, and calling onAvailable on it triggers the
        // refresh.
        shadowOf(cm).networkCallbacks.single().onAvailable(network)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("SSID: UWIS-1234", "Signal: -55 dBm", "Connected (local network, no internet)"), sheetTexts())

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOpenPanel).performClick()
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).nextStartedActivity.action)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // After dismissal the sheet's callback must no longer be registered.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
