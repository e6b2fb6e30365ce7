/*
 * Robolectric tests for Main failing to answer, answering ERROR, or being impersonated by a stray
 * datagram. Each test starts with a default master setup stored and the service listening. Some
 * tests play the unit on UNIT_PORT with a raw socket; others send to the service's LISTEN_PORT;
 * one leaves no unit running at all. The assertions check that stored positions, dive state, the
 * auth flag and the unit address stay unchanged, and that the user gets a status message.
 */
package com.example.uwisviewer.net

import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.diverInfo
import com.example.uwisviewer.wire.MasterSetupCodec
import com.example.uwisviewer.wire.MasterSetupModel
import com.example.uwisviewer.wire.SetupStore
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/** Main answering ERROR, or not at all, or another sender on the port: nothing is stored and the user is told. */
@RunWith(RobolectricTestRunner::class)
class UnitFailureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val radio = ServiceRadio(app)
    /**
     * Used for the position slots that are not being set in a buoy position update.
     */
    private val cleared = Int.MIN_VALUE

    @Before
    fun listen() {
        // Stores a default master so that loadMasterModel returns a model whose position fields
        // can be checked afterwards.
        SetupStore.saveMasterPayload(app, MasterSetupCodec.encode(MasterSetupModel()))
        radio.unitOnLoopback()
        radio.startService()
        assertTrue(host.runFor(10_000) { radio.has("Waiting for UDP packets") })
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun errorFromMainLeavesTheStoredBuoyPositions() {
        // Binding the unit port on loopback lets this socket receive what the service sends to
        // Main.
        DatagramSocket(UwisForegroundService.UNIT_PORT, InetAddress.getLoopbackAddress()).use { unit ->
            thread {  // a unit that rejects the positions: ERROR (nonce, code 2)
                // Receives exactly one datagram, the position command, and then the thread ends.
                val dp = DatagramPacket(ByteArray(64), 64).also(unit::receive)
                // The reply payload is five bytes: the int read at offset 4 of the request, echoed
                // back, followed by error code 2.
                val payload = ByteBuffer.allocate(5).putInt(ByteBuffer.wrap(dp.data).getInt(4)).put(2).array()
                // The service's own packet builder frames the reply, so the receiving side parses
                // it like a real one.
                val error = host.service!!.buildPacket(4, 0, payload, 1)
                unit.send(DatagramPacket(error, error.size, dp.address, UwisForegroundService.LISTEN_PORT))
            }
            UwisForegroundService.applyBuoyPositions(app, intArrayOf(1_272_502_000, 262_001_000, cleared, cleared, cleared, cleared))
            // Waits until the status carries code 2 from the reply and the busy flag has dropped
            // again.
            assertTrue(host.runFor(10_000) { radio.buoyStatus == "Main rejected the buoy positions (error 2)." && !radio.buoyBusy })
        }
        // After the ERROR reply the stored master keeps no master latitude.
        assertNull(SetupStore.loadMasterModel(app)!!.latitudeMaster)
    }

    @Test
    fun aDatagramThatIsNoUwisPacketDoesNotBecomeTheUnitAddress() {
        // Removing buoy_ip first means any stored address can only come from the datagrams sent
        // below.
        val prefs = app.getSharedPreferences("uwis", 0).also { it.edit().remove("buoy_ip").commit() }
        val loopback = InetAddress.getLoopbackAddress()
        DatagramSocket().use { sender ->
            val send = { p: ByteArray -> sender.send(DatagramPacket(p, p.size, loopback, UwisForegroundService.LISTEN_PORT)) }
            send("hello".toByteArray())
            // The non-UWIS datagram is counted as received, which proves it reached the service
            // before the address check below.
            assertTrue(host.runFor(10_000) { radio.datagrams == 1 })
            assertNull(prefs.getString("buoy_ip", null))
            send(diverInfo(1, 24.95, 60.17))  // a UWIS packet: its sender is the unit
            // The sender's loopback address is stored only after a well-formed UWIS packet arrives
            // from it.
            assertTrue(host.runFor(10_000) { prefs.getString("buoy_ip", null) == loopback.hostAddress })
        }
    }

    @Test
    fun commandsWithoutAnAnswerTimeOutAndChangeNothing() {
        // No socket is bound to the unit port here, so none of these four commands gets a reply.
        UwisForegroundService.requestStartDive(app)
        UwisForegroundService.sendSetupsToBuoy(app)
        UwisForegroundService.applyBuoyPositions(app, intArrayOf(1, 2, 3, 4, 5, 6))
        UwisForegroundService.authenticate(app, ServiceRadio.PASSWORD)
        // The four waits overlap, so all four failures fit in 20 s.
        assertTrue(host.runFor(20_000) {  // each waits ACK_TIMEOUT_MS (5 s)
            radio.has("Start dive failed: no ACK") && radio.has("SETUP_SEND_FAIL: no ACK for packet 1/3") &&
                radio.buoyStatus == "No reply from Main." && radio.has("AUTH_FAILED")
        })
        // None of the failed commands may leave a dive state, an auth flag or a master longitude
        // behind, and the buoy must not stay busy.
        assertNull(UwisForegroundService.getStoredDiveInProgress(app))
        assertFalse(app.getSharedPreferences("uwis_auth_prefs", 0).contains("auth_success"))
        assertNull(SetupStore.loadMasterModel(app)!!.longitudeMaster)
        assertFalse(radio.buoyBusy)
    }
}
