/*
 * Checks the packet wire format and the setup-read rules. Packets are built by a Robolectric
 * UwisForegroundService and parsed by PacketRouter. One test compares a built header byte by byte
 * and checks which form the router accepts. The other runs SetupSyncManager reads that end by the
 * first-packet timeout, the whole-read timeout or a finishing packet.
 */
package com.example.uwisviewer.wire

import com.example.uwisviewer.net.ServiceRadio.Companion.diver
import com.example.uwisviewer.net.UwisForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PacketRulesTest {
    private val service = Robolectric.buildService(UwisForegroundService::class.java).get()
    /**
     * Feeds a built packet of the given type straight to PacketRouter, as a received packet would
     * arrive.
     */
    private fun deliver(type: Int, payload: ByteArray = ByteArray(0)) =
        PacketRouter.onRawPacket(service.buildPacket(type, 0, payload, 1))

    @Test
    fun builtHeaderIsWhatPacketRouterParses() {
        // ERROR packet with a long payload: u16 length above 255, checksum above 16 bits
        val payload = ByteArray(300) { 0xFF.toByte() }.also { ByteBuffer.wrap(it).putInt(0x01020304).put(4, 9) }
        val packet = service.buildPacket(4, 0x5A, payload, 0x0A0B0C0D)
        val header = ByteBuffer.wrap(packet)
        // A 16-byte header plus the 300 payload bytes gives 316.
        assertEquals(316, packet.size)
        // The int at offset 0 is the unsigned sum of every byte after it, the rest of the header
        // included, read big-endian as ByteBuffer does by default.
        assertEquals(packet.drop(4).sumOf { it.toInt() and 0xFF }, header.getInt(0))
        // After the sum: the last argument as an int at 4, a zero int at 8, the payload length as
        // 16 bits at 12, then the second argument and the packet type as single bytes.
        assertEquals(listOf(0x0A0B0C0D, 0, 300, 0x5A, 4),
            listOf(header.getInt(4), header.getInt(8), header.getShort(12).toInt(), packet[14].toInt(), packet[15].toInt()))

        val got = mutableListOf<Pair<Int, Int>>()
        val listener = object : PacketRouter.Listener {
            override fun onError(nonce: Int, errorCode: Int) { got += nonce to errorCode }
        }
        PacketRouter.addListener(listener)
        try {
            PacketRouter.onRawPacket(packet)
            PacketRouter.onRawPacket(packet.copyOf(packet.size - 1))  // length differs from the header: dropped
        } finally {
            PacketRouter.removeListener(listener)
        }
        // Only the intact packet reaches the listener. Its payload reads as a big-endian int and
        // the byte at offset 4, giving 0x01020304 and 9. The 0xFF filler after them plays no part.
        assertEquals(listOf(0x01020304 to 9), got)
    }

    @Test
    fun setupReadEndsOnFinishOrOnEitherTimeout() {
        val finished = LinkedBlockingQueue<String>()
        val callback = object : SetupSyncManager.Callback {
            override fun onStart() {}
            override fun onMasterSetup(info: PacketRouter.MasterSetup) {}
            override fun onProgress(diversCollected: Int, diversTotal: Int?) {}
            override fun onDiverSetup(item: PacketRouter.DiverSetup) {}
            override fun onStaticMarkSetup(item: PacketRouter.StaticMarkSetup) {}
            override fun onAlarmSetup(item: PacketRouter.AlarmSetup) {}
            override fun onFinish(success: Boolean, reason: String?) { finished.put("$success $reason") }
            override fun onError(msg: String) {}
        }
        fun outcome() = finished.poll(10, TimeUnit.SECONDS)
        val sync = SetupSyncManager()
        val timeouts = SetupSyncManager.Timeouts(1_000, 1_500)  // first packet, whole read
        // The first lambda sends nothing, so no packet arrives and the 1000 ms first-packet timer
        // ends the read.
        assertTrue(sync.startIfNeeded({}, callback, timeouts))
        assertFalse(sync.startIfNeeded({}, callback, timeouts))  // one read at a time
        assertEquals("false no setup packet within 1000 ms", outcome())

        // Type 241 and one diver arrive but no type 242, so the 1500 ms whole-read timer ends the
        // read. The diver collected so far stays readable.
        sync.startIfNeeded({ deliver(241); deliver(17, diver(4, "Dan")) }, callback, timeouts)
        assertEquals("false setup read not finished within 1500 ms", outcome())
        assertEquals(listOf("Dan"), sync.currentDivers().map { it.alias })

        sync.startIfNeeded({ deliver(241); deliver(17, diver(6, "Gil")); deliver(242) }, callback, timeouts)
        assertEquals("true null", outcome())
        // Only Gil is listed, so a new read does not keep divers collected by the previous one.
        assertEquals(listOf(6), sync.currentDivers().map { it.diverId })
        assertNull(finished.poll(2_000, TimeUnit.MILLISECONDS))  // the finished read's timers are gone
    }
}
