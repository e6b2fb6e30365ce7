package com.example.uwisviewer.net

import android.widget.Button
import android.widget.ImageButton
import androidx.core.widget.doAfterTextChanged
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.onMain
import com.example.uwismain.UwisMainStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramSocket

/** The map screen's link to UWIS Main through UwisForegroundService: status line, pause, quit. */
@RunWith(RobolectricTestRunner::class)
class ServiceLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test starts a fresh unit, and tearDown closes
     * it.
     */
    private val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }

    @After
    fun tearDown() = unit.close()

    /**
     * "android.title" is Notification.EXTRA_TITLE.
     */
    private fun notificationTitle(host: ServiceHost) =
        shadowOf(host.service).lastForegroundNotification.extras.getCharSequence("android.title").toString()

    /** Each text the status line shows (MainActivity writes the RX line there, the map controller its counts). */
    private fun statusLines(main: MainActivity) = mutableListOf<String>().also { lines ->
        main.status.doAfterTextChanged { lines += it.toString() }
    }

    /**
     * Matches only these two type/size pairs; any other packet is not counted.
     */
    private val rxLine = Regex("RX #\\d+: type (1, 32|2, 43) bytes")  // DIVER_INFO, BUOY_INFO

    @Test
    fun statusLineShowsEachPacketFromMainUntilPausedAndAgainAfterContinue() = onMain { main, host ->
        val lines = statusLines(main.get())
        val pause = main.get().findViewById<Button>(R.id.btnTogglePause)
        assertTrue(host.runFor(10_000) { lines.any(rxLine::matches) })
        assertEquals("UWIS: listening", notificationTitle(host))
        // The unit's address is taken from the source of its packets.
        assertEquals("127.0.0.1", app.getSharedPreferences("uwis", 0).getString("buoy_ip", null))

        pause.performClick()
        assertTrue(host.runFor(10_000) { pause.text == "Continue" })
        assertEquals("UWIS: on break", notificationTitle(host))
        host.runFor(1_000)  // a packet taken in before the pause may still be on its way
        val received = lines.count(rxLine::matches)
        // Long enough for at least two more sends if the pause did not hold.
        host.runFor(2_200)  // Main sends every second
        assertEquals(received, lines.count(rxLine::matches))

        pause.performClick()
        assertTrue(host.runFor(10_000) { pause.text == "Pause" && lines.count(rxLine::matches) > received })
        assertEquals("UWIS: listening", notificationTitle(host))
    }

    @Test
    fun closeButtonStopsTheServiceAndFreesItsPort() = onMain { main, host ->
        val lines = statusLines(main.get())
        assertTrue(host.runFor(10_000) { lines.any(rxLine::matches) })
        main.get().findViewById<ImageButton>(R.id.btnClose).performClick()
        // Waits for the service to be gone, not just for the click to be handled.
        assertTrue(host.runFor(10_000) { host.service == null })
        assertTrue(main.get().isFinishing)
        // nothing listens on the port any more (the JDK frees it once the receiving thread has left receive)
        assertTrue(host.runFor(10_000) { runCatching { DatagramSocket(UwisForegroundService.LISTEN_PORT).close() }.isSuccess })
    }
}
