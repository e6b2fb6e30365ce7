/*
 * Turns PacketRouter events into DeviceLogExporter.ExportLogItem entries for DeviceLogStore,
 * covering both dive-log replay records and live buoy, diver and setup events. start() registers
 * the adapter in both listener roles and launches one IO coroutine that drains a bounded channel
 * into DeviceLogStore.add; stop() unregisters it and cancels that consumer. Log payloads are
 * decoded as big-endian fixed layouts, with sentinel values mapped to null. Log records are
 * stamped with the device seconds of the most recent header. The first record after a reset fires
 * an optional one-shot callback.
 */
package com.example.uwisviewer.export

import android.util.Log
import com.example.uwisviewer.util.TimeFix
import com.example.uwisviewer.wire.DiveLogListener
import com.example.uwisviewer.wire.DiverPositionSource
import com.example.uwisviewer.wire.PacketRouter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class PacketRouterExportAdapter :
    PacketRouter.DiverPositionListener,
    DiveLogListener {

    /**
     * Gates the one-shot onAnyRecord call; start, stop and setOnAnyRecordCallback reset it so the
     * next record fires the callback again.
     */
    private var firstRecordEmitted = false
    private fun nowUtc(): Instant = Instant.now()

    /**
     * Set only after both listeners are registered and the consumer is launched; start and stop
     * are synchronized, so their checks cannot interleave.
     */
    @Volatile private var started = false

    /**
     * Called at most once per reset of firstRecordEmitted, from onDiveLogRecord; any exception it
     * throws is swallowed by runCatching.
     */
    private var onAnyRecord: (() -> Unit)? = null

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and stop cancels only the
     * children, so the same scope can host the next start's consumer.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * trySend never suspends, so listener callbacks can enqueue from any thread; with DROP_OLDEST
     * a full buffer evicts the oldest queued item to make room for the new one.
     */
    private fun safeAdd(item: DeviceLogExporter.ExportLogItem) {
        if (!exportQueue.trySend(item).isSuccess) {
            Log.w("UWIS","exportQueue full → drop ${item.type}")
        }
    }
    /**
     * Holds up to 1024 pending items and outlives stop(), so anything still queued is drained by
     * the consumer of the next start.
     */
    private val exportQueue = Channel<DeviceLogExporter.ExportLogItem>(
        capacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Device seconds from the latest dive-log header; copied as rawDeviceUnix onto later log
     * records and null until a header arrives.
     */
    @Volatile private var lastHeaderUnix: Long? = null

    @Synchronized
    fun start() {
        if (started) return
        firstRecordEmitted = false
        PacketRouter.addListener(this)
        PacketRouter.addDiveLogListener(this)
        // Each add is caught separately, so one failing item is logged and the loop continues; the
        // loop ends only when the coroutine is cancelled.
        scope.launch {
            for (item in exportQueue) {
                try {
                    DeviceLogStore.add(item)
                } catch (t: Throwable) {
                    Log.e("UWIS", "DeviceLogStore.add failed (${item.type})", t)
                }
            }
        }
        started = true
        Log.i("UWIS", "PacketRouterExportAdapter: started")
    }

    @Synchronized
    fun stop() {
        if (!started) return
        PacketRouter.removeListener(this)
        PacketRouter.removeDiveLogListener(this)
        started = false
        firstRecordEmitted = false
        scope.coroutineContext.cancelChildren()
        Log.i("UWIS", "PacketRouterExportAdapter: stopped")
    }

    /**
     * Records the header time before queuing so every following record of this log refers to it;
     * the item carries the raw seconds, the converted instant and its ISO-8601 text.
     */
    override fun onDiveLogHeader(deviceUnixSeconds: Long, headerPayload: ByteArray) {
        lastHeaderUnix = deviceUnixSeconds

        val tsUtc = TimeFix.deviceUnixToUtcInstant(deviceUnixSeconds)
        val tsUtcIso = DateTimeFormatter.ISO_INSTANT.format(tsUtc)

        val item = DeviceLogExporter.ExportLogItem(
            type = DeviceLogExporter.ExportLogItem.Type.DiveLogContent,
            tsUtc = tsUtc,
            rawType = TYPE_DIVELOGCONTENT,
            rawDeviceUnix = deviceUnixSeconds,
            hex = headerPayload.toHex(),
            hexTsUnix = deviceUnixSeconds,
            hexTsUtcIso = tsUtcIso
        )
        safeAdd(item)
    }

    override fun onDiveLogRecord(tsUtc: Instant, entryType: Int, payload: ByteArray) {
        try {
            // Fires before decoding, so even an unknown or malformed entry counts as the first
            // record.
            if (!firstRecordEmitted) {
                firstRecordEmitted = true
                runCatching { onAnyRecord?.invoke() }
            }
            // Unknown codes become Other items holding only the decimal code, e.g. entryType 0x92
            // stores "146".
            when (entryType) {
                TYPE_DIVER_START  -> storeSimple(tsUtc, DeviceLogExporter.ExportLogItem.Type.DiverStartTime, payload)
                TYPE_DEVICE_ON    -> storeSimple(tsUtc, DeviceLogExporter.ExportLogItem.Type.DeviceOn, payload)
                TYPE_DEVICE_OFF   -> storeSimple(tsUtc, DeviceLogExporter.ExportLogItem.Type.DeviceOff, payload)
                TYPE_DIVE_STARTED -> storeSimple(tsUtc, DeviceLogExporter.ExportLogItem.Type.DiveStarted, payload)
                TYPE_DIVE_ENDED   -> storeSimple(tsUtc, DeviceLogExporter.ExportLogItem.Type.DiveEnded, payload)
                TYPE_BUOY_INFO    -> handleBuoyInfoFromLog(tsUtc, payload)
                TYPE_DIVE_POSITION-> handleDivePositionFromLog(tsUtc, payload)
                else              -> storeOther(tsUtc, mapOf("entryType" to entryType.toString()))
            }
        } catch (e: Throwable) {
            // The handler is caught as a whole so a bad payload is logged here instead of being
            // thrown back into PacketRouter.
            Log.e("UWIS", "onDiveLogRecord handler failed (entryType=$entryType, len=${payload.size})", e)
        }
    }

    /**
     * Resetting the flag makes a newly set callback fire on the next record even if records
     * already arrived.
     */
    fun setOnAnyRecordCallback(cb: () -> Unit) {
        onAnyRecord = cb
        firstRecordEmitted = false
    }

    override fun onDiveLogEnded() {
        // The count covers only items the consumer has already stored, not those still waiting in
        // the queue.
        Log.i("UWIS", "PacketRouterExportAdapter: dive log ended (items=${DeviceLogStore.size()})")
    }

    private fun handleDivePositionFromLog(tsUtc: Instant, p: ByteArray) {
        val buf = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN)
        // Needs 15 bytes: lon and lat as int32 E7, depth and heading as unsigned 16-bit
        // hundredths, temperature as signed 16-bit hundredths, diver id as one byte; shorter
        // payloads are dropped and extra bytes ignored.
        if (buf.remaining() < 4 + 4 + 2 + 2 + 2 + 1) return

        val lonE7  = buf.int
        val latE7  = buf.int
        val rawDepth = buf.short.toInt() and 0xFFFF
        // Left unmasked so negative temperatures keep their sign.
        val rawTemp = buf.short
        val rawHeading = buf.short.toInt() and 0xFFFF
        val diverId = buf.get().toInt() and 0xFF

        // Int.MIN_VALUE marks a missing coordinate; e.g. latE7 123456789 gives 12.3456789.
        val lat = if (latE7 == Int.MIN_VALUE) Double.NaN else latE7 / 1e7
        val lon = if (lonE7 == Int.MIN_VALUE) Double.NaN else lonE7 / 1e7

        // Example: rawDepth 1234 gives 12.34, rawTemp -150 gives -1.5; 0xFFFF depth or heading and
        // Short.MIN_VALUE temperature become null.
        val item = DeviceLogExporter.ExportLogItem(
            type = DeviceLogExporter.ExportLogItem.Type.DivePosition,
            tsUtc = tsUtc,
            diverId = diverId,
            masterLat = if (lat.isFinite()) lat else null,
            masterLon = if (lon.isFinite()) lon else null,
            depthM = if (rawDepth != 0xFFFF) rawDepth / 100.0f else null,
            tempC = if (rawTemp != Short.MIN_VALUE) rawTemp / 100.0f else null,
            headingDeg = if (rawHeading != 0xFFFF) rawHeading / 100.0f else null,
            rawType = TYPE_DIVE_POSITION,
            rawDeviceUnix = lastHeaderUnix,
            hex = p.toHex()
        )
        safeAdd(item)
    }

    private fun handleBuoyInfoFromLog(tsUtc: Instant, p: ByteArray) {
        val buf = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN)
        // Needs 27 bytes: six int32 E7 values as lon/lat pairs for master, s1 and s2, then an
        // unsigned 16-bit water value and a one-byte connection code.
        if (buf.remaining() < 6 * 4 + 2 + 1) return

        fun readE7(): Double {
            val v = buf.int
            return if (v == Int.MIN_VALUE) Double.NaN else v / 1e7
        }

        val mLon = readE7()
        val mLat = readE7()
        val s1Lon = readE7()
        val s1Lat = readE7()
        val s2Lon = readE7()
        val s2Lat = readE7()
        val rawWater = buf.short.toInt() and 0xFFFF
        val conn = buf.get().toInt() and 0xFF

        // Only the master position gets typed fields; satellite coordinates are kept as strings,
        // so a missing one appears as "NaN", and the water value stays in raw hundredths.
        val item = DeviceLogExporter.ExportLogItem(
            type = DeviceLogExporter.ExportLogItem.Type.BuoyInfo,
            tsUtc = tsUtc,
            masterLat = if (mLat.isFinite()) mLat else null,
            masterLon = if (mLon.isFinite()) mLon else null,
            rawType = TYPE_BUOY_INFO,
            rawDeviceUnix = lastHeaderUnix,
            hex = p.toHex(),
            attributes = mapOf(
                "s1_lon" to s1Lon.toString(),
                "s1_lat" to s1Lat.toString(),
                "s2_lon" to s2Lon.toString(),
                "s2_lat" to s2Lat.toString(),
                "water_temp_x100" to rawWater.toString(),
                "conn" to conn.toString()
            )
        )
        safeAdd(item)
    }

    private fun storeSimple(
        ts: Instant,
        type: DeviceLogExporter.ExportLogItem.Type,
        payload: ByteArray? = null
    ) {
        // The first payload byte, read unsigned, becomes one attribute: diverId for DiverStartTime
        // and attr0 otherwise; e.g. payload 0x05 gives diverId "5", and a null or empty payload
        // gives no attributes.
        val meta = when (type) {
            DeviceLogExporter.ExportLogItem.Type.DiverStartTime -> {
                payload?.firstOrNull()?.let { mapOf("diverId" to ((it.toInt() and 0xFF).toString())) }
            }
            else -> {
                payload?.firstOrNull()?.let { mapOf("attr0" to ((it.toInt() and 0xFF).toString())) }
            }
        }

        // Maps the type back to its wire code; types with no code, such as Other, get -1.
        val rawCode = when (type) {
            DeviceLogExporter.ExportLogItem.Type.DeviceOn      -> TYPE_DEVICE_ON
            DeviceLogExporter.ExportLogItem.Type.DeviceOff     -> TYPE_DEVICE_OFF
            DeviceLogExporter.ExportLogItem.Type.DiveStarted   -> TYPE_DIVE_STARTED
            DeviceLogExporter.ExportLogItem.Type.DiveEnded     -> TYPE_DIVE_ENDED
            DeviceLogExporter.ExportLogItem.Type.BuoyInfo      -> TYPE_BUOY_INFO
            DeviceLogExporter.ExportLogItem.Type.DivePosition  -> TYPE_DIVE_POSITION
            DeviceLogExporter.ExportLogItem.Type.DiveLogContent-> TYPE_DIVELOGCONTENT
            DeviceLogExporter.ExportLogItem.Type.DiverStartTime-> TYPE_DIVER_START
            else -> -1
        }

        val item = DeviceLogExporter.ExportLogItem(
            type = type,
            tsUtc = ts,
            rawType = rawCode,
            rawDeviceUnix = lastHeaderUnix,
            hex = payload?.toHex(),
            attributes = meta ?: emptyMap()
        )
        safeAdd(item)
    }

    /**
     * Other items carry no raw code, device time or hex, only the given attributes.
     */
    private fun storeOther(ts: Instant, meta: Map<String, String>) {
        val item = DeviceLogExporter.ExportLogItem(
            type = DeviceLogExporter.ExportLogItem.Type.Other,
            tsUtc = ts,
            attributes = meta
        )
        safeAdd(item)
    }

    /**
     * Pairs are read as (lon, lat), so master.second fills masterLat; satellites are stored as
     * "first,second" text and omitted when null.
     */
    override fun onBuoyStatus(
        master: Pair<Double, Double>?,
        s1: Pair<Double, Double>?,
        s2: Pair<Double, Double>?,
        conn: Int
    ) {
        try {
            val item = DeviceLogExporter.ExportLogItem(
                type = DeviceLogExporter.ExportLogItem.Type.BuoyInfo,
                tsUtc = nowUtc(),
                masterLat = master?.second,
                masterLon = master?.first,
                attributes = buildMap {
                    put("conn", conn.toString())
                    s1?.let { put("s1", "${it.first},${it.second}") }
                    s2?.let { put("s2", "${it.first},${it.second}") }
                }
            )
            safeAdd(item)
        } catch (t: Throwable) {
            Log.e("UWIS", "onBuoyStatus failed", t)
        }
    }

    override fun onDiverPosition(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, source: DiverPositionSource) {
        // Surface GPS fixes are not exported; only ACOUSTIC positions are flagged reliable, and
        // every other source is stored with reliable false.
        if (source == DiverPositionSource.SURFACE_GPS) return
        onDiverInfo(diverId, lon, lat, depthMeters, reliable = (source == DiverPositionSource.ACOUSTIC))
    }

    override fun onDiverInfo(
        diverId: Int,
        lon: Double,
        lat: Double,
        depthMeters: Double?,
        reliable: Boolean
    ) {
        try {
            // Timestamped at receipt, not by the device; non-finite coordinates become null even
            // though the diver position is stored in the master fields.
            val item = DeviceLogExporter.ExportLogItem(
                type = DeviceLogExporter.ExportLogItem.Type.DivePosition,
                tsUtc = nowUtc(),
                diverId = diverId,
                masterLat = if (lat.isFinite()) lat else null,
                masterLon = if (lon.isFinite()) lon else null,
                depthM = depthMeters?.toFloat(),
                attributes = mapOf("reliable" to reliable.toString())
            )
            safeAdd(item)
        } catch (t: Throwable) {
            Log.e("UWIS", "onDiverInfo failed (diverId=$diverId)", t)
        }
    }

    /**
     * Setup start and finish are stored as DeviceOn and DeviceOff with their wire codes but no
     * payload, so they carry neither hex nor attributes.
     */
    override fun onStartSetup()  { storeSimple(nowUtc(), DeviceLogExporter.ExportLogItem.Type.DeviceOn) }
    override fun onFinishSetup() { storeSimple(nowUtc(), DeviceLogExporter.ExportLogItem.Type.DeviceOff) }

    /**
     * Acknowledgements are not exported.
     */
    override fun onAck(nonce: Int) {  }

    override fun onMasterSetup(info: PacketRouter.MasterSetup) {
        storeOther(nowUtc(), mapOf("divers" to info.diverCount.toString()))
    }

    override fun onDiverSetup(info: PacketRouter.DiverSetup) {
        // Blank alias or serial values are left out of the attributes.
        val meta = buildMap {
            info.alias?.takeIf { it.isNotBlank() }?.let { put("alias", it) }
            info.unitSerial?.takeIf { it.isNotBlank() }?.let { put("unit_serial", it) }
        }
        // Writes straight to DeviceLogStore on the caller's thread instead of through the queue,
        // so it can land ahead of queued items and its exceptions reach the caller.
        DeviceLogStore.add(
            DeviceLogExporter.ExportLogItem(
                type = DeviceLogExporter.ExportLogItem.Type.DiverStartTime,
                tsUtc = nowUtc(),
                diverId = info.diverId,
                attributes = meta
            )
        )
    }

    /**
     * Two uppercase digits per byte, zero-padded; e.g. bytes 0x0A, 0xFF give "0AFF".
     */
    private fun ByteArray.toHex(): String = if (isEmpty()) "" else joinToString("") { b ->
        val v = b.toInt() and 0xFF
        buildString(2) {
            if (v < 0x10) append('0')
            append(v.toString(16).uppercase())
        }
    }

    override fun onAlarmSent(msg: PacketRouter.AlarmSentMsg) {
        storeOther(
            nowUtc(),
            mapOf(
                "alarmId" to msg.alarmId.toString(),
                "sender" to msg.senderDiverId.toString()
            )
        )
    }

    /**
     * Dive-log entry codes used for dispatch in onDiveLogRecord and written back as rawType.
     */
    private companion object {
        const val TYPE_DIVER_START = 0x9E  // 158
        const val TYPE_DEVICE_ON = 0x90    // 144
        const val TYPE_DEVICE_OFF = 0x91   // 145
        const val TYPE_DIVE_STARTED = 0x9C // 156
        const val TYPE_DIVE_ENDED = 0x9D   // 157
        const val TYPE_BUOY_INFO = 0x94    // 148
        const val TYPE_DIVE_POSITION = 0x96// 150
        const val TYPE_DIVELOGCONTENT = 0x83// 131
    }
}
