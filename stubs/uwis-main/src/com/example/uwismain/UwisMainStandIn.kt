// Stand-in for UWIS Main, the buoy system's main unit (a device), so that the app can talk to it on this machine.
// It is not the device: it simulates three buoys and a few divers on UDP over loopback and answers the app's
// commands from its own state. Plain JVM only: it uses no android.* class (and no PacketRouter).
package com.example.uwismain

import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.FixedBuoyPositions
import com.example.uwisviewer.wire.MasterSetupCodec
import com.example.uwisviewer.wire.MasterSetupModel
import com.example.uwisviewer.wire.MessageSetupCodec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Simulates the unit end of the UDP link: start() begins the work, the ticker thread sends
 * BUOY_INFO and DIVER_INFO each second and logs them during a dive, and the receive thread answers
 * commands. Both threads read setup and diveInProgress; only the receive thread writes them.
 * close() stops both threads.
 */
class UwisMainStandIn(
    port: Int = UwisForegroundService.UNIT_PORT,
    appHost: String = InetAddress.getLoopbackAddress().hostAddress,
    appPort: Int = UwisForegroundService.LISTEN_PORT,
    private val password: String,
) : AutoCloseable {

    /** The setup as raw wire payloads (decode them with the app's codecs). */
    class Setup(
        val master: ByteArray,
        val divers: List<ByteArray>,
        val staticMarks: List<ByteArray>,
        val dynamicMarks: List<ByteArray>,
        val alarms: List<ByteArray>,
    )

    /**
     * One dive-log entry; sendDiveLog frames it as 4 bytes of gpsEpoch, a code byte, a length byte
     * and the payload, so a payload must stay under 256 bytes.
     */
    private class LogRecord(val gpsEpoch: Long, val code: Int, val payload: ByteArray)
    /**
     * Positions are 1e-7 degrees; headingCenti is hundredths of a degree, so 270.00 deg is 27000.
     */
    private class DiverFix(val id: Int, val lonE7: Int, val latE7: Int, val depthCm: Int, val acoustic: Boolean, val headingCenti: Int)

    /**
     * Bound to the loopback address only, so only programs on this machine can send it commands.
     */
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    private val app = InetSocketAddress(appHost, appPort)
    /**
     * A daemon thread, so a running ticker does not keep the JVM alive.
     */
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "uwis-main-tick").apply { isDaemon = true } }
    /**
     * Incremented before every send, so the first packet sent carries 1 in bytes 4..7.
     */
    private val seq = AtomicInteger()
    /**
     * Every simulated motion and the battery level are functions of the seconds since this
     * instant.
     */
    private val startedAtMs = System.currentTimeMillis()
    /**
     * Guarded by synchronized(log): record appends from both threads, and sendDiveLog copies it.
     */
    private val log = ArrayList<LogRecord>()
    /**
     * Null means no upload is open; START_SETUP replaces it with an empty map, dropping anything a
     * previous unfinished upload held.
     */
    private var upload: MutableMap<Int, MutableList<ByteArray>>? = null  // open setup upload (receive thread only)

    /**
     * Volatile because the receive thread replaces it and the ticker reads it; a new Setup is
     * always swapped in whole, never changed in place.
     */
    @Volatile var setup: Setup = initialSetup(); private set
    /**
     * Written only by the receive thread and read by the ticker to decide whether to log.
     */
    @Volatile var diveInProgress = false; private set
    /**
     * Decoded again on every read, so it always follows the current setup.master.
     */
    val masterModel: MasterSetupModel get() = MasterSetupCodec.decode(setup.master)

    /** Buoy positions as it reports them now: (lon, lat) in 1e-7 deg for Main, support 1, support 2. */
    fun buoyPositions(): List<Pair<Int, Int>> = buoyPositions(elapsedSeconds())

    /**
     * LOG_DEVICE_ON is recorded before either thread starts, so it is always the first log entry.
     */
    fun start() {
        record(LOG_DEVICE_ON, ByteArray(0))
        Thread(::receiveLoop, "uwis-main-rx").apply { isDaemon = true }.start()
        // Initial delay 0 sends the first report at once. runCatching keeps an exception inside
        // the task: a task under scheduleAtFixedRate that throws is never run again.
        ticker.scheduleAtFixedRate({ runCatching(::tick).onFailure { say("tick failed: $it") } }, 0, 1, TimeUnit.SECONDS)
        say("listening on UDP ${socket.localPort}, sending to $app")
    }

    /**
     * Closing the socket makes a blocked receive throw; receiveLoop then sees isClosed and ends.
     */
    override fun close() {
        ticker.shutdownNow()
        socket.close()
    }

    // ---- periodic BUOY_INFO / DIVER_INFO ----

    private fun elapsedSeconds() = (System.currentTimeMillis() - startedAtMs) / 1000.0

    /**
     * BUOY_INFO is 27 bytes: three lon/lat int pairs (24), a 2-byte temperature and a flags byte.
     * The temperature swings 30 centi-degrees around WATER_TEMP_CENTI, between 2420 and 2480.
     */
    private fun tick() {
        val t = elapsedSeconds()
        val buoys = buoyPositions(t)
        val temp = (WATER_TEMP_CENTI + 30 * sin(t / 600)).toInt()
        val buoyInfo = ByteBuffer.allocate(27).apply {
            buoys.forEach { (lon, lat) -> putInt(lon); putInt(lat) }
            putShort(temp.toShort())
            put(0x07)  // Main, support 1 and support 2 connected (bits 0x01, 0x02, 0x04)
        }.array()
        // DIVER_INFO goes out once for each diver in the setup, so an uploaded setup with no
        // divers stops the diver reports.
        send(BUOY_INFO, buoyInfo)
        val fixes = diverFixes(t, buoys[0])
        // Falls one percent every 120 s: 99 after two minutes, and held at 0 from 12000 s on.
        val battery = (100 - t / 120).toInt().coerceAtLeast(0)
        for (f in fixes) {
            // 16 bytes: lon 4, lat 4, depth 2, battery 2, a zero short, id 1, source 1.
            send(DIVER_INFO, ByteBuffer.allocate(16).apply {
                putInt(f.lonE7); putInt(f.latE7); putShort(f.depthCm.toShort()); putShort(battery.toShort()); putShort(0)
                put(f.id.toByte())
                put((if (f.acoustic) 0x07 else 0x80).toByte())  // DiverPositionSource: 0x07 acoustic, 0x80 surface GPS
            }.array())
        }
        // Logged only during a dive. The dive-position entry carries the same fix with the
        // temperature and heading instead of battery and source.
        if (diveInProgress) {
            record(LOG_BUOY_INFO, buoyInfo)
            for (f in fixes) record(LOG_DIVE_POSITION, ByteBuffer.allocate(15).apply {
                putInt(f.lonE7); putInt(f.latE7); putShort(f.depthCm.toShort()); putShort(temp.toShort())
                putShort(f.headingCenti.toShort()); put(f.id.toByte())
            }.array())
        }
    }

    // A buoy with fixed coordinates in the master setup reports them; the others report their own (drifting) GPS.
    private fun buoyPositions(t: Double): List<Pair<Int, Int>> {
        val m = masterModel
        // A buoy counts as fixed only when both its longitude and latitude are set. When either is
        // missing it reports GPS_HOME[i] plus a drift of at most 0.5 m on each axis.
        val fixed = listOf(m.longitudeMaster to m.latitudeMaster, m.longitudeSlave1 to m.latitudeSlave1, m.longitudeSlave2 to m.latitudeSlave2)
        return fixed.mapIndexed { i, (lon, lat) ->
            if (lon != null && lat != null) lon to lat
            else offset(GPS_HOME[i], sin(t / 20 + i) * 0.5, cos(t / 25 + i) * 0.5)
        }
    }

    // Each diver of the setup circles the Main buoy (one lap in 5 min) and spends every third half-minute at the surface.
    private fun diverFixes(t: Double, main: Pair<Int, Int>): List<DiverFix> = setup.divers.mapIndexed { i, p ->
        val angle = 2 * PI * t / 300 + i * 2 * PI / 3
        // Radii are 25, 40 and 55 m for the first three divers. The angle term places them 120
        // degrees apart.
        val radius = 25.0 + 15 * i
        val (lon, lat) = offset(main, radius * cos(angle), radius * sin(angle))
        // Each diver is at the surface for one 30 s slot out of three. When t is 0..29, diver 0 is
        // surfaced and divers 1 and 2 are not; the rotation moves one slot every 30 s.
        val surfaced = ((t / 30).toInt() + i) % 3 == 0
        // Diver i stays 2 m either side of 4+2i m, so diver 0 is between 200 and 600 cm.
        val depthCm = if (surfaced) 0 else ((4 + 2 * i + 2 * sin(t / 40 + i)) * 100).toInt()
        // Negating the math angle and wrapping into 0..360 gives the value stored; an angle of 90
        // degrees gives 270.
        val heading = ((-Math.toDegrees(angle)) % 360 + 360) % 360  // compass course of the counter-clockwise circle
        // The id is byte 62 of the diver payload, read as unsigned.
        DiverFix(p[62].toInt() and 0xFF, lon, lat, depthCm, !surfaced, (heading * 100).toInt())
    }

    // ---- commands from the app ----

    private fun receiveLoop() {
        // One 65535-byte buffer, the largest UDP payload, is reused for every receive. handle gets
        // a copy trimmed to dp.length, so the next receive cannot overwrite it.
        val buf = ByteArray(65535)
        while (!socket.isClosed) {
            val dp = DatagramPacket(buf, buf.size)
            // Any receive failure, including the one close() causes, goes back to the isClosed
            // check.
            try { socket.receive(dp) } catch (e: IOException) { continue }
            runCatching { handle(buf.copyOf(dp.length)) }.onFailure { say("handling failed: $it") }
        }
    }

    /**
     * Header: checksum at bytes 0..3, nonce 4..7, payload length 12..13 (unsigned), type at 15,
     * payload from 16.
     */
    private fun handle(bytes: ByteArray) {
        if (bytes.size < 16) return
        val bb = ByteBuffer.wrap(bytes)
        // The length field must match exactly: a length of 6 needs a 22-byte datagram. The
        // checksum must equal checksum() over bytes 4 and up.
        if (16 + (bb.getShort(12).toInt() and 0xFFFF) != bytes.size || bb.getInt(0) != checksum(bytes)) {
            say("dropped a packet with a bad length or checksum")
            return
        }
        val nonce = bb.getInt(4)
        val type = bytes[15].toInt() and 0xFF
        val payload = bytes.copyOfRange(16, bytes.size)
        say("RX type=0x%02X nonce=%d len=%d".format(type, nonce, payload.size))
        when (type) {
            UwisForegroundService.CMD_AUTH_REQUEST -> {
                // The password is read from up to 16 bytes after the level byte and cut at the
                // first NUL, so [level, 'a', 'b', 0, ...] gives "ab". A payload of one byte or
                // less gives null, which never matches.
                val given = if (payload.size > 1) String(payload, 1, minOf(16, payload.size - 1), Charsets.ISO_8859_1).substringBefore('\u0000') else null
                val ok = given == password.take(16)
                // The level is echoed from payload byte 0 only on success; a failure always
                // answers ok=0 and level 0.
                val level = if (ok) payload[0].toInt() and 0xFF else 0
                send(AUTH_RESPONSE, ByteBuffer.allocate(6).putInt(nonce).put((if (ok) 1 else 0).toByte()).put(level.toByte()).array())
            }
            UwisForegroundService.CMD_REQUEST_SETUP -> {
                ack(nonce)
                // Read into a local once, so the whole download comes from one Setup even if an
                // upload finishes during it.
                val s = setup
                send(START_SETUP, ByteArray(0))
                send(MASTER_SETUP, s.master)
                s.divers.forEach { send(DIVER_SETUP, it) }
                s.staticMarks.forEach { send(STATIC_MARK_SETUP, it) }
                s.dynamicMarks.forEach { send(DYNAMIC_MARK_SETUP, it) }
                s.alarms.forEach { send(ALARM_SETUP, it) }
                send(FINISH_SETUP, ByteArray(0))
            }
            START_SETUP -> { upload = mutableMapOf(); ack(nonce) }
            in SETUP_LENGTHS -> {
                // Returns the error-send result, which also ends handle for this packet.
                val open = upload ?: return error(nonce, ERR_NO_UPLOAD)
                if (payload.size != SETUP_LENGTHS.getValue(type)) return error(nonce, ERR_LENGTH)
                // Payloads of one type are kept in arrival order. Duplicates are all kept; for the
                // master only the last one is used.
                open.getOrPut(type) { mutableListOf() } += payload
                ack(nonce)
            }
            FINISH_SETUP -> {
                val got = upload ?: return error(nonce, ERR_NO_UPLOAD)
                // Cleared before the setup is built, so a second FINISH_SETUP gets ERR_NO_UPLOAD.
                upload = null
                // The whole setup is replaced; without a new master it keeps the old one (the buoys need one).
                setup = Setup(
                    got[MASTER_SETUP]?.last() ?: setup.master, got[DIVER_SETUP].orEmpty(),
                    got[STATIC_MARK_SETUP].orEmpty(), got[DYNAMIC_MARK_SETUP].orEmpty(), got[ALARM_SETUP].orEmpty(),
                )
                // A type with no packets in the upload becomes an empty list: uploading only a
                // master deletes all divers, marks and alarms.
                ack(nonce)
            }
            UwisForegroundService.CMD_REQUEST_ALARM -> {
                // Needs at least 14 bytes; bytes past 14 are dropped. The reply is 15 bytes: byte
                // 0, sender 0, then payload bytes 1..13.
                if (payload.size < 14) return error(nonce, ERR_LENGTH)
                ack(nonce)
                // Sender 0 = the surface station (the app, through UWIS Main); divers have ids from 1.
                send(ALARMS_SENT, byteArrayOf(payload[0], 0) + payload.copyOfRange(1, 14))
            }
            UwisForegroundService.CMD_START_DIVE -> {
                // Repeated START_DIVE or END_DIVE commands are still acknowledged but log nothing
                // more.
                if (!diveInProgress) {
                    diveInProgress = true
                    record(LOG_DIVE_STARTED, ByteArray(0))
                    // One LOG_DIVER_START per diver in the current setup, using the same byte 62
                    // as the live id.
                    setup.divers.forEach { record(LOG_DIVER_START, byteArrayOf(it[62])) }
                }
                ack(nonce)
            }
            UwisForegroundService.CMD_END_DIVE -> {
                if (diveInProgress) {
                    diveInProgress = false
                    record(LOG_DIVE_ENDED, ByteArray(0))
                }
                ack(nonce)
            }
            FixedBuoyPositions.TYPE -> {
                if (payload.size != 24) return error(nonce, ERR_LENGTH)
                // Six 32-bit ints read from the whole-packet buffer at offset 16, i.e. the 24
                // payload bytes.
                val coords = IntArray(6) { bb.getInt(16 + it * 4) }
                val updated = try { FixedBuoyPositions.applyTo(masterModel, coords) } catch (e: IllegalArgumentException) {
                    return error(nonce, ERR_VALUE)
                }
                // Only the master changes; divers, marks and alarms are carried over.
                setup = Setup(MasterSetupCodec.encode(updated), setup.divers, setup.staticMarks, setup.dynamicMarks, setup.alarms)
                ack(nonce)
            }
            UwisForegroundService.CMD_DIVE_LOG_REQUEST -> sendDiveLog(nonce)
            else -> say("ignored unknown type 0x%02X".format(type))
        }
    }

    /**
     * The ACK and START_DIVE_LOG_TRANSFER go out before the log is read, so the copy made below
     * can already include an entry logged in the meantime.
     */
    private fun sendDiveLog(nonce: Int) {
        ack(nonce)
        send(START_DIVE_LOG_TRANSFER, ByteArray(0))
        // A copy under the lock, so the ticker can keep logging while the packets go out.
        val records = synchronized(log) { log.toList() }
        val chunk = ByteArrayOutputStream()
        for (r in records) {
            val bytes = ByteBuffer.allocate(6 + r.payload.size)
                .putInt(r.gpsEpoch.toInt()).put(r.code.toByte()).put(r.payload.size.toByte()).put(r.payload).array()
            // A record never crosses a packet. With 33-byte BUOY_INFO entries and 21-byte
            // dive-position entries, a chunk is flushed before adding a record would pass 1200
            // bytes.
            if (chunk.size() + bytes.size > MAX_LOG_CONTENT) {
                send(DIVE_LOG_CONTENT, chunk.toByteArray()); chunk.reset()
                Thread.sleep(2)  // pace the burst so the app's receive buffer keeps up
            }
            chunk.write(bytes)
        }
        // Sends the rest; an empty log sends just the start and end markers.
        if (chunk.size() > 0) send(DIVE_LOG_CONTENT, chunk.toByteArray())
        send(END_DIVE_LOG_TRANSFER, ByteArray(0))
    }

    // ---- packets ----

    private fun ack(nonce: Int) = send(ACK, ByteBuffer.allocate(4).putInt(nonce).array())

    /**
     * The 5-byte ERROR payload is the nonce of the refused command followed by the code.
     */
    private fun error(nonce: Int, code: Int) = send(ERROR, ByteBuffer.allocate(5).putInt(nonce).put(code.toByte()).array())

    /**
     * Bytes 8..11 and 14 stay zero. The checksum is written last because it covers bytes 4 and up,
     * including seq, length and type.
     */
    private fun send(type: Int, payload: ByteArray) {
        val p = ByteBuffer.allocate(16 + payload.size).apply {
            putInt(4, seq.incrementAndGet())
            putShort(12, payload.size.toShort())
            put(15, type.toByte())
            position(16); put(payload)
        }.array()
        ByteBuffer.wrap(p).putInt(0, checksum(p))
        socket.send(DatagramPacket(p, p.size, app))
    }

    /**
     * The sum of unsigned bytes from index 4 on, skipping the checksum field itself; a Long total
     * cut to Int.
     */
    private fun checksum(p: ByteArray): Int {
        var sum = 0L
        for (i in 4 until p.size) sum += p[i].toInt() and 0xFF
        return sum.toInt()
    }

    /**
     * The timestamp is Unix seconds plus GPS_LEAP_SECONDS; sendDiveLog keeps only its low 32 bits.
     */
    private fun record(code: Int, payload: ByteArray) = synchronized(log) {
        log += LogRecord(System.currentTimeMillis() / 1000 + GPS_LEAP_SECONDS, code, payload)
    }

    /**
     * Goes to stderr, so it works without any Android logging.
     */
    private fun say(msg: String) = System.err.println("UWIS Main stand-in: $msg")

    // ---- the setup it starts with ----

    private fun initialSetup(): Setup {
        // No fixed buoy coordinates: the buoys report their own GPS positions.
        val master = MasterSetupModel(
            slave1Serial = "UWIS-S1-0001", slave2Serial = "UWIS-S2-0001", saltPpt = 35,
            waterTempCentiCelsius = WATER_TEMP_CENTI, numDivers = 3, numStaticMarks = 2, numDynamicMarks = 1,
        )
        // Each diver payload is 73 bytes, the DIVER_SETUP length, with mostly zero bytes. The
        // serial is 11 characters and fits in 46..61; an alias has room for 6 bytes from 67.
        val divers = listOf(Triple(1, 2, "Aki"), Triple(2, 1, "Ben"), Triple(3, 0, "Chie")).map { (id, buddy, alias) ->
            ByteArray(73).also { p ->
                "UWIS-D-100$id".toByteArray(Charsets.ISO_8859_1).copyInto(p, 46)  // unit serial 46..61
                // DiverSetupCodec writes the id into the payload; diverFixes and the dive log both
                // read it back from byte 62.
                DiverSetupCodec.writeDiverId(p, id)
                DiverSetupCodec.writeDiveBuddyId(p, buddy)
                alias.toByteArray(Charsets.ISO_8859_1).copyInto(p, 67)  // alias 67..72
            }
        }
        // A 39-byte mark, the static and dynamic mark length: lon and lat at 0..7 and depth at
        // 8..9, placed in metres east and north of the Main buoy's own GPS position.
        fun mark(id: Int, alias: String, eastM: Double, northM: Double, depthCm: Int) = ByteArray(39).also { p ->
            val (lon, lat) = offset(GPS_HOME[0], eastM, northM)
            ByteBuffer.wrap(p).putInt(lon).putInt(lat).putShort(depthCm.toShort())
            p[30] = id.toByte(); p[32] = 1  // 29 description 0, 30 id, 31 group 0, 32 visual
            alias.toByteArray(Charsets.ISO_8859_1).copyInto(p, 33)
        }
        // The app's built-in messages; the air-pressure alarms get a 50 bar minimum (the app's editor takes 1..500).
        val alarms = MessageSetupCodec.defaults.map { m ->
            MessageSetupCodec.encode(if (m.type == 20 || m.type == 21) m.copy(values = listOf(50, 0, 0, 0)) else m, m)
        }
        // The static and dynamic lists reuse id 1, and each list numbers its marks on its own.
        return Setup(
            MasterSetupCodec.encode(master), divers,
            listOf(mark(1, "Reef", 40.0, 30.0, 1250), mark(2, "Wreck", -20.0, -60.0, 1800)),
            listOf(mark(1, "Line", -30.0, 10.0, 500)), alarms,
        )
    }

    companion object {
        private const val ACK = 0
        private const val DIVER_INFO = 1
        private const val BUOY_INFO = 2
        private const val ERROR = 4
        private const val MASTER_SETUP = 16
        private const val DIVER_SETUP = 17
        private const val STATIC_MARK_SETUP = 18
        private const val DYNAMIC_MARK_SETUP = 19
        private const val ALARM_SETUP = 20
        private const val START_SETUP = 241
        private const val FINISH_SETUP = 242
        private const val AUTH_RESPONSE = 0xE1
        private const val ALARMS_SENT = 0x71
        private const val START_DIVE_LOG_TRANSFER = 0x82
        private const val DIVE_LOG_CONTENT = 0x83
        private const val END_DIVE_LOG_TRANSFER = 0xA0
        /**
         * handle compares every incoming setup payload against these exact lengths.
         */
        private val SETUP_LENGTHS = mapOf(MASTER_SETUP to 68, DIVER_SETUP to 73, STATIC_MARK_SETUP to 39, DYNAMIC_MARK_SETUP to 39, ALARM_SETUP to 38)

        // ERROR codes it sends
        const val ERR_LENGTH = 1      // payload of the wrong length
        const val ERR_VALUE = 2       // value it cannot take (e.g. coordinates out of range, half-cleared pair)
        const val ERR_NO_UPLOAD = 3   // setup packet or FINISH_SETUP without START_SETUP

        // Dive-log record codes, as export.PacketRouterExportAdapter reads them
        private const val LOG_DEVICE_ON = 0x90
        private const val LOG_BUOY_INFO = 0x94      // 27 B, the BUOY_INFO payload
        private const val LOG_DIVE_POSITION = 0x96  // 15 B: lon, lat s32, depth cm u16, temp centi-°C s16, heading centi-deg u16, diver id
        private const val LOG_DIVE_STARTED = 0x9C
        private const val LOG_DIVE_ENDED = 0x9D
        private const val LOG_DIVER_START = 0x9E    // 1 B diver id
        /**
         * Added to Unix seconds when a log entry is stamped.
         */
        private const val GPS_LEAP_SECONDS = 18L
        /**
         * The largest byte count of one DIVE_LOG_CONTENT payload.
         */
        private const val MAX_LOG_CONTENT = 1200

        /**
         * In hundredths of a degree Celsius, so 24.50 °C.
         */
        private const val WATER_TEMP_CENTI = 2450
        /**
         * Metres per degree of latitude. offset divides by it for north and by it times
         * cos(latitude) for east.
         */
        private const val METERS_PER_DEG = 111_320.0
        // Own GPS positions (lon, lat ×1e7): Main off Okinawa's Kerama islands, support 1 80 m north, support 2 80 m east.
        private val GPS_HOME: List<Pair<Int, Int>> = (1_272_500_000 to 262_000_000).let { main ->
            listOf(main, offset(main, 0.0, 80.0), offset(main, 80.0, 0.0))
        }

        /**
         * Latitude 26.2 deg has cos ≈ 0.897. So 80 m north adds about 7186 units (80/111320×1e7),
         * 80 m east about 8009. toInt truncates toward zero.
         */
        private fun offset(from: Pair<Int, Int>, eastM: Double, northM: Double): Pair<Int, Int> {
            val cosLat = cos(Math.toRadians(from.second / 1e7))
            return (from.first + eastM / (METERS_PER_DEG * cosLat) * 1e7).toInt() to (from.second + northM / METERS_PER_DEG * 1e7).toInt()
        }
    }
}

/**
 * Options come in flag/value pairs; an odd count, a missing --password or an unknown flag fails
 * the require with the usage text.
 */
fun main(args: Array<String>) {
    val usage = "usage: --password <password> [--port ${UwisForegroundService.UNIT_PORT}] [--app-host <host>] [--app-port ${UwisForegroundService.LISTEN_PORT}]"
    // associate keeps the last value, so a repeated flag uses its last value.
    val opts = args.toList().chunked(2).associate { it[0] to it.getOrNull(1) }
    // A non-number given to --port or --app-port makes toInt throw.
    require(args.size % 2 == 0 && "--password" in opts && opts.keys.all { it in setOf("--port", "--app-host", "--app-port", "--password") }) { usage }
    val unit = UwisMainStandIn(
        port = opts["--port"]?.toInt() ?: UwisForegroundService.UNIT_PORT,
        appHost = opts["--app-host"] ?: InetAddress.getLoopbackAddress().hostAddress,
        appPort = opts["--app-port"]?.toInt() ?: UwisForegroundService.LISTEN_PORT,
        password = opts.getValue("--password")!!,
    )
    // The hook closes the socket and ticker when the JVM is shut down.
    Runtime.getRuntime().addShutdownHook(Thread(unit::close))
    unit.start()
    // Joining the current thread never returns, so main blocks while the daemon threads do the
    // work.
    Thread.currentThread().join()
}
