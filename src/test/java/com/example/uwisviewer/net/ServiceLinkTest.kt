package com.example.uwisviewer.net

import com.example.uwisviewer.ServiceHost
import com.example.uwismain.UwisMainStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramSocket

@RunWith(RobolectricTestRunner::class)
class ServiceLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val radio = ServiceRadio(app)
    private val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }

    @After
    fun tearDown() {
        host.stop()
        unit.close()
    }

    private fun notificationTitle() =
        shadowOf(host.service).lastForegroundNotification.extras.getCharSequence("android.title").toString()

    @Test
    fun listensToMainAndReportsStatusAndEachPacket() {
        radio.send()
        assertTrue(host.runFor(5_000) { radio.rxCount >= 3 })
        assertTrue(radio.has("Waiting for UDP packets"))
        val rx = radio.rx!!
        assertTrue(rx.getIntExtra("rx_type", -1) in setOf(1, 2))  // DIVER_INFO, BUOY_INFO
        assertEquals(16 + if (rx.getIntExtra("rx_type", -1) == 1) 16 else 27, rx.getIntExtra("rx_len", 0))
        assertEquals("UWIS: listening", notificationTitle())
        assertEquals("127.0.0.1", app.getSharedPreferences("uwis", 0).getString("buoy_ip", null))
    }

    @Test
    fun pauseDropsPacketsUntilContinue() {
        radio.send()
        assertTrue(host.runFor(5_000) { radio.rxCount > 0 })
        radio.send("UWIS_TOGGLE_PAUSE")
        assertTrue(host.runFor(1_000) { radio.paused == true })
        assertEquals("UWIS: on break", notificationTitle())
        host.runFor(200)
        val count = radio.rxCount
        host.runFor(2_200)
        assertEquals(count, radio.rxCount)
        radio.send("UWIS_TOGGLE_PAUSE")
        assertTrue(host.runFor(3_000) { radio.paused == false && radio.rxCount > count })
        assertEquals("UWIS: listening", notificationTitle())
    }

    @Test
    fun stopServiceQuitsAndFreesThePort() {
        radio.send()
        assertTrue(host.runFor(5_000) { radio.rxCount > 0 })
        radio.send("UWIS_STOP_SERVICE")
        host.runFor(100)
        assertNull(host.service)
        DatagramSocket(UwisForegroundService.LISTEN_PORT).close()  // nothing listens on it any more
    }
}
