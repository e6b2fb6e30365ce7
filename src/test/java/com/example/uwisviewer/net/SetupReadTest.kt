package com.example.uwisviewer.net

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwismain.UwisMainStandIn
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.SetupStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SetupReadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val radio = ServiceRadio(app)
    private val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }
    private var screen: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        host.stop()
        unit.close()
    }

    private fun mainScreen(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()
    }

    private fun storedAliases() = SetupStore.loadDiverPayloads(app).map { String(it.second, 67, 6).trimEnd('\u0000') }

    @Test
    fun firstContactAsksToReadSetupsAndReadingStoresThem() {
        SetupStore.upsertDiverPayload(app, 9, ServiceRadio.diver(9, "Old"))  // replaced by what Main holds
        mainScreen()
        assertTrue(host.runFor(8_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(host.runFor(8_000) { radio.has("SETUP_REQUEST_APPLIED") })
        assertEquals(listOf("Aki", "Ben", "Chie"), storedAliases())
        assertEquals(2, SetupStore.loadStaticMarkPayloads(app).size)
        assertTrue(SetupStore.loadMasterPayload(app)!!.contentEquals(unit.setup.master))
        host.runFor(1_500)
        assertTrue(!prompt.isShowing && ShadowDialog.getLatestDialog() === prompt)  // asked once per contact
    }

    @Test
    fun syncDialogRequestNamesDiversAndPutsStaticMarksOnTheMap() {
        DiverDirectory.clear()
        val activity = mainScreen()
        assertTrue(host.runFor(8_000) { radio.rxCount > 0 && activity.mapObj?.style != null })
        activity.findViewById<Button>(R.id.btnSync).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sync = activity.supportFragmentManager.findFragmentByTag("syncDialog") as DialogFragment
        sync.dialog!!.findViewById<Button>(R.id.btnRequestSetup).performClick()
        val marks = { activity.mapObj!!.style!!.getSourceAs<GeoJsonSource>("uwis-static-marks")?.featureCollection?.features() }
        assertTrue(host.runFor(10_000) { DiverDirectory.getAlias(3) != null && marks()?.size == 2 })
        assertEquals(listOf("Aki", "Ben", "Chie"), (1..3).map(DiverDirectory::displayName))
        assertEquals("UWIS-D-1002", DiverDirectory.getUnitSerial(2))
    }

    @Test
    fun setupsMainSendsUnaskedAreStoredToo() {
        radio.send()
        assertTrue(host.runFor(5_000) { radio.has("Waiting for UDP packets") })
        DatagramSocket().use { socket ->
            for ((type, payload) in listOf(241 to ByteArray(0), 17 to ServiceRadio.diver(4, "Dan"), 242 to ByteArray(0))) {
                val p = host.service!!.buildPackettest2(type, 0, payload, 1)
                socket.send(DatagramPacket(p, p.size, InetAddress.getLoopbackAddress(), UwisForegroundService.LISTEN_PORT))
            }
        }
        assertTrue(host.runFor(5_000) { radio.has("SETUP_REQUEST_APPLIED") })
        assertEquals(listOf("Dan"), storedAliases())
    }
}
