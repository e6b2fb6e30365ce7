package com.example.uwisviewer.track

import android.content.Context
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.example.uwismain.UwisMainStandIn
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.answerPicker
import com.example.uwisviewer.export.DeviceLogExporter
import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem.Type
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.export.PacketRouterExportAdapter
import com.example.uwisviewer.uwisPacket
import com.example.uwisviewer.wire.PacketRouter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheDeviceLogFromUwisMainAndExportsItAsNdjson() {
        app.getSharedPreferences("uwis", Context.MODE_PRIVATE).edit().putString("buoy_ip", "127.0.0.1").commit()
        val host = ServiceHost(app)
        val logs = Robolectric.buildActivity(LogsActivity::class.java).setup()
        val unit = UwisMainStandIn(password = "reef").also { it.start() }
        try {
            val activity = logs.get()
            val status = activity.findViewById<TextView>(R.id.tvLogStatus)
            activity.findViewById<Button>(R.id.btnStartLogRead).performClick()
            // Waits for both things: a DeviceOn entry in the store and a status line showing
            // reception is under way.
            assertTrue(host.runFor(10_000) {
                DeviceLogStore.all().any { it.type == Type.DeviceOn } && status.text.startsWith("Receiving")
            })
            activity.findViewById<Button>(R.id.btnStopLogRead).performClick()
            // The status is passed as the assertion message so a failure shows the actual text.
            assertTrue(status.text.toString(), status.text.matches(Regex("Stopped\\. \\d+ entries")))

            val out = File(app.cacheDir, "log.ndjson")
            activity.findViewById<Button>(R.id.btnExportLogs).performClick()
            // Completes the save picker the export button opened, with a file in the cache
            // directory.
            answerPicker(activity, Uri.fromFile(out))
            assertTrue(host.runFor(10_000) { status.text.startsWith("Exported to") })
            val lines = out.readLines().map(::JSONObject)
            // Every entry in the store becomes exactly one JSON line.
            assertEquals(DeviceLogStore.size(), lines.size)
            val on = lines.first { it.getString("type") == "DeviceOn" }
            assertEquals(0x90, on.getInt("rawType"))
        } finally {
            logs.pause().stop().destroy()
            host.stop()
            unit.close()
        }
    }

    /**
     * One record is a 4-byte time, a 1-byte code, a 1-byte payload length and then the payload;
     * the length must fit in a byte.
     */
    private fun record(gpsSec: Long, code: Int, payload: ByteArray) =
        ByteBuffer.allocate(6 + payload.size).putInt(gpsSec.toInt()).put(code.toByte()).put(payload.size.toByte())
            .put(payload).array()

    @Test
    fun diveLogRecordsBecomeNdjsonLinesWithTheirFields() {
        val gps = 1_760_000_018L
        // The 15-byte payload is int 1_272_500_000, int MIN_VALUE, shorts 1234, -150 and -1, then
        // byte 4; the assertions below show how each field is read.
        val position = ByteBuffer.allocate(15).putInt(1_272_500_000).putInt(Int.MIN_VALUE).putShort(1234)
            .putShort(-150).putShort(-1).put(4).array()
        val content = record(gps, 0x96, position) + record(gps, 0x9E, byteArrayOf(7)) +
            record(gps, 0x42, byteArrayOf(1))
        // Cleared so the store holds only the entries produced by this one packet.
        DeviceLogStore.clear()
        val adapter = PacketRouterExportAdapter().apply { start() }
        try {
            PacketRouter.onRawPacket(uwisPacket(0x83, content))
            val end = System.currentTimeMillis() + 10_000
            // Each of the three records yields two entries, a DiveLogContent line and a typed
            // line, so 6 entries are expected.
            while (DeviceLogStore.size() < 6 && System.currentTimeMillis() < end) Thread.sleep(10)
        } finally {
            // The adapter is stopped even if the wait timed out, so it cannot feed later tests.
            adapter.stop()
        }

        val out = ByteArrayOutputStream()
        DeviceLogExporter.writeNdjson(DeviceLogStore.all(), out)
        val lines = out.toString("UTF-8").trimEnd('\n').split('\n').map(::JSONObject)
        // Gives the types DiveLogContent, DivePosition, DiveLogContent, DiverStartTime,
        // DiveLogContent and Other, in that order.
        val types = listOf("DivePosition", "DiverStartTime", "Other").flatMap { listOf("DiveLogContent", it) }
        assertEquals(types, lines.map { it.getString("type") })
        // The UTC stamp is 18 seconds before the raw device time, for every line.
        val utc = Instant.ofEpochSecond(gps - 18).toString()
        assertTrue(lines.all { it.getString("tsUtc") == utc })

        val header = lines[0]
        assertEquals(gps, header.getLong("rawDeviceUnix"))
        assertEquals(utc, header.getString("hexTsUtcIso"))
        // The header hex is the time as 8 hex digits, then code 96 and length 0F, the 15 payload
        // bytes.
        assertEquals("%08X960F".format(gps), header.getString("hex"))

        val pos = lines[1]
        assertEquals(4, pos.getInt("diverId"))
        // 1_272_500_000 scaled by 1e-7 gives 127.25.
        assertEquals(127.25, pos.getDouble("masterLon"), 1e-9)
        // The latitude was MIN_VALUE, so the field is left out rather than written.
        assertFalse(pos.has("masterLat"))
        // 1234 / 100 gives 12.34 m, and -150 / 100 gives -1.5 °C; the heading of -1 is left out.
        assertEquals(12.34, pos.getDouble("depthM"), 1e-4)
        assertEquals(-1.5, pos.getDouble("tempC"), 1e-4)
        assertFalse(pos.has("headingDeg"))
        assertEquals(0x96, pos.getInt("rawType"))

        // Records with no typed fields carry their payload byte in attributes: 7 as diverId, and
        // 0x42 as entryType 66.
        assertEquals("7", lines[3].getJSONObject("attributes").getString("diverId"))
        assertEquals("66", lines[5].getJSONObject("attributes").getString("entryType"))
    }
}
