/*
 * Tests how setups from a UwisMain unit on loopback reach SetupStore. In the first case the app
 * asks to read them on first contact. In the second, a read is started for a given address. In the
 * third, the unit sends setups without a request. Each test instance registers its own
 * ServiceRadio and starts its own unit, and tearDown closes the unit. The stored diver aliases are
 * read back from offset 67 of each payload.
 */
package com.example.uwisviewer.net

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.net.ServiceRadio.Companion.diver
import com.example.uwisviewer.onMain
import com.example.uwismain.UwisMainStandIn
import com.example.uwisviewer.wire.SetupStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SetupReadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new radio is registered for each test, so statuses from one test never show in another.
     */
    private val radio = ServiceRadio(app)
    private val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }

    @After
    fun tearDown() = unit.close()

    /**
     * Reads the 6 alias bytes at offset 67, the same place ServiceRadio.diver writes them, and
     * strips trailing NUL padding.
     */
    private fun storedAliases() = SetupStore.loadDiverPayloads(app).map { String(it.second, 67, 6).trimEnd('\u0000') }

    @Test
    fun firstContactAsksToReadSetupsAndReadingStoresThem() {
        // A stale diver 9 is stored first. The check below expects only the unit's divers
        // afterwards.
        SetupStore.upsertDiverPayload(app, 9, diver(9, "Old"))  // replaced by what Main holds
        onMain { _, host ->
            assertTrue(host.runFor(10_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
            val prompt = ShadowDialog.getLatestDialog() as AlertDialog
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(host.runFor(10_000) { radio.has("SETUP_REQUEST_APPLIED") })
            assertEquals(listOf("Aki", "Ben", "Chie"), storedAliases())
            assertEquals(2, SetupStore.loadStaticMarkPayloads(app).size)
            assertTrue(SetupStore.loadMasterPayload(app)!!.contentEquals(unit.setup.master))
            host.runFor(1_500)
            // After another 1.5 s of traffic no new dialog has replaced the prompt, so it was
            // asked only once.
            assertTrue(!prompt.isShowing && ShadowDialog.getLatestDialog() === prompt)  // asked once per contact
        }
    }

    @Test
    fun aSetupReadStartedForAnAddressAsksTheUnitThere() = onMain { main, host ->
        main.get().startSetupNow(InetAddress.getLoopbackAddress().hostAddress!!)
        assertTrue(host.runFor(10_000) { radio.has("SETUP_REQUEST_APPLIED") })
        assertEquals(listOf("Aki", "Ben", "Chie"), storedAliases())
    }

    @Test
    fun setupsMainSendsUnaskedAreStoredToo() {
        val host = ServiceHost(app)
        try {
            // Here the service runs without an activity, so no prompt is involved.
            radio.startService()
            assertTrue(host.runFor(10_000) { radio.has("Waiting for UDP packets") })
            DatagramSocket().use { socket ->
                for ((type, payload) in listOf(241 to ByteArray(0), 17 to diver(4, "Dan"), 242 to ByteArray(0))) {
                    val p = host.service!!.buildPacket(type, 0, payload, 1)
                    socket.send(DatagramPacket(p, p.size, InetAddress.getLoopbackAddress(), UwisForegroundService.LISTEN_PORT))
                }
            }
            // The service reports that the setup was applied without any request from the app.
            assertTrue(host.runFor(10_000) { radio.has("SETUP_REQUEST_APPLIED") })
            // Dan is the only alias stored after the unasked setup.
            assertEquals(listOf("Dan"), storedAliases())
        } finally {
            host.stop()
        }
    }
}
