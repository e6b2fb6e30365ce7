package com.example.uwisviewer.wire

import android.os.Looper
import com.example.uwisviewer.net.UwisForegroundService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmCenterTest {
    @Test
    fun alarmsSentBecomeBannerEventsNamedFromTheStoredMessages() {
        val app = RuntimeEnvironment.getApplication()
        val boat = MessageSetupCodec.newMessage(51).copy(alias = "Boat", description = "Boat leaves soon", priority = 3)
        SetupStore.upsertAlarmPayload(app, 51, MessageSetupCodec.encode(boat, null))
        DiverDirectory.clear()
        DiverDirectory.setAlias(2, "Ben")
        val service = Robolectric.buildService(UwisForegroundService::class.java).get()
        fun alarmsSent(alarmId: Int, sender: Int) =
            PacketRouter.onRawPacket(service.buildPackettest2(0x71, 0, byteArrayOf(alarmId.toByte(), sender.toByte()) + ByteArray(13), 1))

        val events = mutableListOf<AlarmEvent>()
        val listener = AlarmListener { events += it }
        AlarmCenter.start(app)
        AlarmCenter.addListener(listener)
        try {
            alarmsSent(51, 2)
            alarmsSent(1, 7)  // not stored: the built-in message
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            AlarmCenter.removeListener(listener)
            AlarmCenter.stop()
        }
        assertEquals(listOf(AlarmEvent(51, 3, "Boat · Ben", "Boat leaves soon"), AlarmEvent(1, 0, "SOS · Diver #7", "Emergency (SOS)")), events)
    }
}
