/*
 * Decodes complete UDP datagrams that carry a 16-byte big-endian header followed by a typed
 * payload, and passes the decoded content to registered listeners. onRawPacket first checks the
 * minimum length, then checks the declared payload length against the datagram size and compares
 * the declared checksum with sum32SkippingFirst4. It then hands each listener a copy of the raw
 * bytes and picks a decoder by the type byte. Each decoder reads a duplicate of one shared payload
 * view by offset and returns a data class, which goes to Listener callbacks, to the dive-log
 * listeners or to authResultHandler. Any exception thrown inside the type switch is caught and
 * logged, so the next packet is still processed.
 */
package com.example.uwisviewer.wire

import android.util.Log
import com.example.uwisviewer.track.DiverSessionStats
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

/**
 * PacketRouter
 *
 * 役割
 * - 受け取った「生のUDPパケット」を解析して、
 *   パケット種別（type）ごとに中身（payload）をデコードして通知する「ハブ」。
 *
 * 入力パケットの基本構造（このファイルで仮定しているフォーマット）
 * [header]   16 バイト（UWISヘッダ）
 *   - [0..3]   checksum (32bit, big-endian)。先頭4バイトを除いた位置から末尾までの総和(≤0xFFFF_FFFF)
 *   - [12..13] payload_length (u16, big-endian)
 *   - [14]     flags (u8)
 *   - [15]     type (u8)
 * [payload]  payload_length バイト
 *
 * スレッド/ライフサイクル
 * - listeners は CopyOnWriteArrayList で保護（reader 多数→ writer 少数のケースに最適）。
 */
object PacketRouter {

    // === 種別（type）定義 ===
    // ※パケットの種類を数値で定義しておく
    private const val TYPE_ACK          = 0
    private const val TYPE_DIVER_INFO   = 1
    private const val TYPE_BUOY_INFO    = 2 // ブイ情報
    private const val TYPE_ERROR        = 4 // エラー通知

    private const val TYPE_MASTER_SETUP = 16 //MASTERセットアップ
    private const val TYPE_DIVER_SETUP  = 17 // DIVERセットアップ
    private const val TYPE_STATIC_MARK_SETUP  = 18 //STATIC MARK セットアップ
    private const val TYPE_DYNAMIC_MARK_SETUP = 19 //DYNAMIC MARK セットアップ
    private const val TYPE_ALARM_SETUP  = 20 // ALARM セットアップ
    private const val TYPE_GROUP_SETUP  = 21 // GROUP(DIVER) セットアップ
    /**
     * These constants are compared with the header type byte after it is masked to 0..255, so
     * values above 127 (241, 242, 0xE1, 0x82, 0x83, 0xA0) match as written.
     */
    private const val TYPE_START_SETUP  = 241
    private const val TYPE_FINISH_SETUP = 242

    // === Auth / ALARM / DiveLog の種別 ===
    private const val TYPE_AUTH_RESPONSE   = 0xE1
    private const val TYPE_ALARM_SENT      = 0x71  // ALARMS_SENT
    /**
     * The three dive-log types arrive in order. START only logs. Each CONTENT packet is split into
     * records for diveLogListeners. END calls onDiveLogEnded on every dive-log listener.
     */
    private const val TYPE_START_DIVE_LOG_TRANSFER = 0x82
    private const val TYPE_DIVE_LOG_CONTENT        = 0x83
    private const val TYPE_END_DIVE_LOG_TRANSFER   = 0xA0
    // パケットのヘッダ長
    private const val HEADER_LEN = 16

    /** 受信パケットの通し番号（ログ用） */
    private var rxSeq = 0

    private const val VALIDATE_CHECKSUM = true

    /** リスナ（複数登録OK） */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Only DIVE_LOG_CONTENT and END_DIVE_LOG_TRANSFER packets reach these listeners. Unlike
     * addListener, add here does not check for duplicates, so a listener added twice receives
     * every header and record twice.
     */
    private val diveLogListeners = CopyOnWriteArrayList<DiveLogListener>()
    /**
     * Subtracted from each dive-log record's raw epoch before it becomes an Instant (see
     * handleDiveLogContentPayload).
     */
    private const val GPS_LEAP_SECONDS_2025_10_15 = 18L
    // フック（ソケットを外部から受け取るためのラムダ）
    @Volatile var socketBinder: ((DatagramSocket) -> Unit)? = null
    // AUTH_RESPONSEの解析結果を通知するフック
    @Volatile var authResultHandler: ((nonce: Int, success: Boolean, level: Int) -> Unit)? = null


    /**
     * Registration can happen from any thread, because CopyOnWriteArrayList iteration works on a
     * snapshot taken when each loop starts.
     */
    fun addDiveLogListener(l: DiveLogListener) { diveLogListeners.add(l) }
    fun removeDiveLogListener(l: DiveLogListener) { diveLogListeners.remove(l) }

    fun addListener(l: Listener) {
        listeners.addIfAbsent(l)  // one that registers again (MapController.init) still gets each packet once
        Log.i("UWIS", "PacketRouter:addListener -> ${listeners.size}")
    }
    /**
     * Removing a listener from inside a callback does not disturb the loop already running over
     * the snapshot. Loops started later for the same packet no longer reach it.
     */
    fun removeListener(l: Listener) { listeners.remove(l) }



    /* ==========================================================
       ★ ここが入口：生UDPの全バイト列を受け取る
       - ヘッダ＋ペイロードの「まるごと一発」で入ってくる前提
       - 長さが合わないものは破棄する
       ========================================================== */
    fun onRawPacket(bytes: ByteArray) {
        // 1) 受信シーケンス番号を進める（ログ用）
        rxSeq++

        // 2) バイト全体の総数
        val totalLen = bytes.size

        // 3) 最低でもヘッダ16バイトは必要（これより短いなら不正として破棄）
        if (totalLen < HEADER_LEN) {
            // This check must come before the header reads below. Indexing bytes[12..15] on a
            // shorter array would throw outside the try block and reach the caller.
            Log.w("UWIS", "drop: too short for header (len=$totalLen)")
            return
        }

        /* ------------------------------------------------------
           4) ヘッダの読み取り（16バイトを仕様どおりに切り出し）
           ------------------------------------------------------ */
        val payloadLen = ((bytes[12].toInt() and 0xFF) shl 8) or
                (bytes[13].toInt() and 0xFF)
        // flags is only logged; no branch below reads it.
        val flags      = (bytes[14].toInt() and 0xFF)
        val type       = (bytes[15].toInt() and 0xFF)



        // 期待パケット長＝ヘッダ16 ＋ payloadLen（整合チェック）
        if (HEADER_LEN + payloadLen != totalLen) {
            // The length must match exactly, so a datagram with extra trailing bytes is dropped
            // just like a short one. Example: payloadLen 16 needs exactly 32 bytes, and totals of
            // 31 or 33 both return here.
            Log.w("UWIS", "drop: length mismatch (header payload=$payloadLen, total=$totalLen)")
            return
        }

        // checksum検証（不一致はログ警告のみ）
        run {
            // The four bytes are assembled big-endian into a signed Int. This compares directly
            // with the Int from sum32SkippingFirst4, since both hold the same 32 bits.
            val declared = ((bytes[0].toInt() and 0xFF) shl 24) or
                    ((bytes[1].toInt() and 0xFF) shl 16) or
                    ((bytes[2].toInt() and 0xFF) shl  8) or
                    ((bytes[3].toInt() and 0xFF))
            val calc = sum32SkippingFirst4(bytes)
            // A mismatch only produces a warning. The packet still goes on to onRaw and the type
            // decoder.
            if (declared != calc) {
                Log.w("UWIS", "checksum mismatch: declared=0x%08X calc=0x%08X".format(declared, calc))
            }
        }

        Log.i(
            "UWIS",
            "RX type=$type total_len=$totalLen payload_len=$payloadLen flags=$flags"

        )

        /* ------------------------------------------------------
           6) ペイロード領域（bytes[16 .. 16+payloadLen)）を BE で安全に切り出し
              - ByteBuffer.wrap(bytes, offset, length) で「全体の1つの配列」上の範囲だけを直接読む
              - .slice() でサブ領域を作って位置(0)から読めるようにする
              - BIG_ENDIAN にして、以降の getInt()/getShort() を“ネットワークバイト順”で読む
              ※コピーを避けつつ安全に参照可能。
           ------------------------------------------------------ */
        val payload: ByteBuffer =
            ByteBuffer.wrap(bytes, HEADER_LEN, payloadLen)
                .slice()
                .order(ByteOrder.BIG_ENDIAN)
        // Each listener gets onRaw for every packet that passed the length checks, including
        // unhandled types and packets whose decoding fails later. Each call receives its own copy
        // of the whole datagram, header included, so one listener changing its array cannot affect
        // another listener or the payload view. A per-listener catch keeps one failing onRaw from
        // skipping the rest.
        for (l in listeners) {
            try {
                // まずは生のバイト列のコピーを渡す
                l.onRaw(type, bytes.copyOf())
            } catch (e: Throwable) {
                Log.e("UWIS", "Listener onRaw() error", e)
            }
        }
        /* ------------------------------------------------------
           7) タイプごとの分岐処理（個別コンテンツのデコード）
              例外をバラバラに投げるとアプリが落ちるので、ここでまとめて try / catch
           ------------------------------------------------------ */
        try {
            // Decoders receive payload.duplicate(), which shares the bytes but has its own
            // position and byte order. decodeAlarmSent and handleDiveLogContentPayload advance the
            // position with relative reads, and the duplicate keeps payload itself at position 0.
            // A failed require throws IllegalArgumentException, which the outer catch logs, and
            // that type's callbacks are then skipped. An exception from a listener inside these
            // loops also ends the loop and is logged by the same catch.
            when (type) {
                // ==============================
                // Ack（ACK）
                // しばらく前のパケットで応答を要求したものへの応答か
                // ==============================
                TYPE_ACK -> {
                    // 例：payload=4バイト(u32: echo nonce) or 0バイト(所定)
                    // しばらく前のパケットで応答を要求したものへの応答か
                    val nonce = if (payloadLen >= 4) payload.getInt(0) else 0

                    // A payload shorter than 4 bytes gives nonce 0, the same value listeners see
                    // when 0 itself was echoed.
                    Log.i("UWIS", "Ack nonce=${nonce} len=$payloadLen")
                    for (l in listeners) l.onAck(nonce)

                }

                // ==============================
                // ERROR（エラー通知）
                // エラーが発生した通知
                // ==============================
                TYPE_ERROR -> {
                    // 例：payload=5バイト(u32: echo nonce + u8: errorCode)
                    // しばらく前のパケットで応答を要求したものへの応答か
                    val nonce = if (payloadLen >= 4) payload.getInt(0) else 0
                    // エラーコード
                    val code  = if (payloadLen >= 5) (payload.get(4).toInt() and 0xFF) else 0xFF

                    // Missing bytes fall back to defaults: nonce 0 below 4 bytes and code 0xFF
                    // below 5. Example: a 4-byte payload gives the real nonce with code 255.
                    Log.i("UWIS", "Error nonce=${nonce} code=${code} len=$payloadLen")
                    for (l in listeners) l.onError(nonce, code)
                }

                // ==============================
                // DIVER_INFO / DIVER_POSITION
                //
                // unsigned short(u16) [2 byte]
                // unsigned int(u32) or signed int(s32) [4 byte]
                // unsigned char(u8) [1 byte]
                // の大きさを基準に記載
                //
                // [Offset]     [Type]  [Value]
                // 0            u32     Longitude
                // 4            u32     Latitude
                // 8            u16     Depth
                // 10           u16     Battery Level
                // 12           u16     Diver Info
                // 14           u8      Diver ID
                // 15           u8      Connectivity Status
                // ==============================
                TYPE_DIVER_INFO -> {
                    // 最小限必要なバイト数を確認
                    require(payload.remaining() >= 16) { "DI too short: ${payload.remaining()}" }
                    // 1回decodeに通す（各フィールドをバラバラにデコード）
                    val di = decodeDiverInfo(payload.duplicate())

                    // Connectivity Statusのバイト位置の値から位置の取得元を判定
                    val conn = payload.get(15).toInt() and 0xFF
                    // The connectivity byte at offset 15 is read here from payload rather than by
                    // decodeDiverInfo, and is mapped by DiverPositionSource.fromConnectionStatus.
                    val source = DiverPositionSource.fromConnectionStatus(conn)

                    // Called once per packet, before any listener, with the same values the
                    // listeners get. lon or lat may be NaN when the sentinel was sent, and depth
                    // may be null.
                    DiverSessionStats.onPosition(di.id, di.lon, di.lat, di.depthMeters, source)

                    // ACOUSTIC のときのみ信頼できる扱い
                    val reliable = (source == DiverPositionSource.ACOUSTIC)

                    // reliable is computed only for this log line; the listeners get the same test
                    // through dispatchDiverPosition.
                    Log.i(
                        "UWIS",
                        "DiverInfo: id=${di.id} lon=${di.lon} lat=${di.lat} depth_m=${di.depthMeters ?: "?"} reliable=$reliable conn=$conn"
                    )
                    // 各リスナーに通知
                    for (l in listeners) {
                        // Each listener receives exactly one of onDiverPosition or onDiverInfo,
                        // decided per listener by dispatchDiverPosition.
                        dispatchDiverPosition(l, di.id, di.lon, di.lat, di.depthMeters, source)
                    }
                }


                // ==============================
                // BUOY_INFO / BUOY_STATUS
                // Buoy sends its buoy info to display manager
                // Width should be 27bytes
                // [Offset] [type] [Value]
                // 0        u32    Master Longitude(Connection status will be 0 if Master not connected)
                // 4        u32    Master Latitude
                // 8        u32    Slave 1 Longitude
                // 12       u32    Slave 1 Latitude
                // 16       u32    Slave 2 Longitude
                // 20       u32    Slave 2 Latitude
                // 24       u16    Buoy Temperature(celsius times 100)
                // 26       u8     Connectivity Status(Based on Master)
                // ==============================
                TYPE_BUOY_INFO -> {
                    // 最小長チェック（未満なら例外→ログ）
                    require(payload.remaining() >= 27) { "BuoyInfo too short: ${payload.remaining()}" }

                    // The buoy temperature is decoded and logged inside decodeBuoyStatus, but
                    // BuoyStatus has no field for it, so listeners never receive it.
                    val st = decodeBuoyStatus(payload.duplicate())

                    Log.i("UWIS", "BuoyStatus: m=(${st.masterLon},${st.masterLat}) s1=(${st.s1Lon},${st.s1Lat}) s2=(${st.s2Lon},${st.s2Lat})")
                    // pairOrNull turns each NaN from decodeBuoyStatus, and any out-of-range
                    // coordinate, into null. A station with only one coordinate missing is
                    // therefore reported as null as a whole.
                    for (l in listeners) l.onBuoyStatus(
                        master = pairOrNull(st.masterLon, st.masterLat),
                        s1 = pairOrNull(st.s1Lon, st.s1Lat),
                        s2 = pairOrNull(st.s2Lon, st.s2Lat),
                        conn = st.conn
                    )
                }

                // ==============================
                // AUTH_RESPONSE
                // ==============================
                TYPE_AUTH_RESPONSE -> {
                    // No require precedes this call; decodeAuthResponse enforces its own 6-byte
                    // minimum.
                    val resp = decodeAuthResponse(payload.duplicate()).also {
                        Log.i("UWIS", "AuthResponse: nonce=${it.nonce} success=${it.success} level=${it.level}")
                    }
                    // With no handler set, the result is only logged. The handler is read once
                    // through the volatile field and invoked on the thread that calls onRawPacket.
                    authResultHandler?.invoke(resp.nonce, resp.success, resp.level)
                }

                // ==============================
                // START_DIVE_LOG_TRANSFER / END_DIVE_LOG_TRANSFER
                // ==============================
                TYPE_START_DIVE_LOG_TRANSFER -> {
                    Log.i("UWIS", "StartDiveLogTransfer")
                }
                TYPE_END_DIVE_LOG_TRANSFER -> {
                    Log.i("UWIS", "EndDiveLogTransfer")
                    // runCatching around each call lets every dive-log listener receive
                    // onDiveLogEnded even if an earlier one throws.
                    diveLogListeners.forEach { l ->
                        runCatching { l.onDiveLogEnded() }.onFailure { e ->
                            Log.e("UWIS", "DiveLog listener error (end)", e)
                        }
                    }
                }

                // ==============================
                // DIVE_LOG_CONTENT
                // ==============================
                TYPE_DIVE_LOG_CONTENT -> {
                    // Records are delivered to diveLogListeners during this call, so this log
                    // line, with the returned count of complete records, comes after all of them.
                    val n = handleDiveLogContentPayload(payload.duplicate())
                    Log.i("UWIS", "DiveLogContent: $n record(s)")
                }

                // ==============================
                // ALARM レポート(ALARMS_SENT: 0x71)
                // ==============================
                TYPE_ALARM_SENT -> {
                    // 最小長チェック（未満なら例外→ログ）
                    require(payload.remaining() >= 15) { "AlarmSent too short: ${payload.remaining()}" }
                    // The length was already required above, and decodeAlarmSent reads from
                    // position 0 of the duplicate with relative reads.
                    val msg = decodeAlarmSent(payload.duplicate()) // ← decode関数で取り出し
                    Log.i("UWIS", "AlarmSent: alarmId=${msg.alarmId} sender=${msg.senderDiverId}")
                    // Listeners receive the decoded message, whose 13-byte recipientMask is a
                    // fresh array filled from the payload.
                    listeners.forEach { it.onAlarmSent(msg) }
                }

                // ==============================
                // MASTER_SETUP
                // 先頭68バイトを MasterSetupCodec でデコード
                // ==============================
                TYPE_MASTER_SETUP -> {
                    // 必須サイズは最低 68B
                    require(payload.remaining() >= MasterSetupCodec.SIZE) { "MasterSetup too short: ${payload.remaining()}" }
                    // payload を MasterSetup にデコードしてログ/コールバックに渡す
                    val info = decodeMasterSetup(payload.duplicate())
                    // diverCount comes from model.numDivers, so it reflects whatever
                    // MasterSetupCodec decoded from the first SIZE bytes.
                    Log.i("UWIS", "MasterSetup: divers=${info.diverCount}")

                    // The MasterSetup passed here already holds rawPayload, set by
                    // decodeMasterSetup.
                    for (l in listeners) l.onMasterSetup(info)
                }

                // ==============================
                // DIVER_SETUP
                //
                //[Offset]    [Value]
                // 46…61]  Unit serial string (null terminated iso 8859-1)
                // 62]     Diver ID
                // 67..72  Diver alias
                // ==============================
                TYPE_DIVER_SETUP -> {
                    // 最小長チェック
                    if (payload.remaining() < 73) {
                        // This uses throw rather than require, but the outer catch handles the
                        // resulting IllegalArgumentException the same way. The raw copy made next
                        // keeps only the first 73 bytes, even when the payload is longer, and is
                        // attached to the setup before any listener sees it.
                        throw IllegalArgumentException("DiverSetup too short: ${payload.remaining()}")
                    }
                    // rawバイトをそのまま保持
                    val raw = ByteArray(73) { idx -> payload.get(idx) }
                    // decodeDiverSetupは73B以上を前提
                    val setup = decodeDiverSetup(payload.duplicate()).also { it.rawPayload = raw }
                    // A null alias, meaning a blank or immediately null-terminated field, is
                    // logged as "-".
                    Log.i("UWIS", "DiverSetup: id=${setup.diverId} alias=${setup.alias ?: "-"}")

                    for (l in listeners) l.onDiverSetup(setup)
                }

                // ==============================
                // STATIC_MARK_SETUP
                //
                // 0 u32 Longitude
                // 4 u32 Latitude
                // 8 u16 Depth(cm)
                // 10..28 未知
                // 29 u8 description
                // 30 u8 ID
                // 31 u8 Group ID
                // 32 u8 Visual
                // 33..38 Alias
                // ==============================
                TYPE_STATIC_MARK_SETUP -> {
                    // No length check here: decodeStaticMarkSetup requires 39 bytes, throws
                    // otherwise, and fills rawPayload itself.
                    val st = decodeStaticMarkSetup(payload.duplicate())

                    Log.i("UWIS", "StaticMarkSetup: id=${st.id} lon=${st.lon} lat=${st.lat} alias=${st.alias ?: "-"} depth=${st.depthMeters ?: "-"}")
                    // Listeners receive lon and lat without range filtering, unlike the buoy path.
                    for (l in listeners) l.onStaticMarkSetup(st)

                }

                // ==============================
                // DYNAMIC_MARK_SETUP
                //
                // 0 u32 Longitude
                // 4 u32 Latitude
                // 8 u16 Depth(cm)
                // 10..28 未知
                // 29 u8 description
                // 30 u8 ID
                // 31 u8 Group ID
                // 32 u8 Visual
                // 33..38 Alias
                // ==============================
                TYPE_DYNAMIC_MARK_SETUP -> {
                    // Same flow as STATIC_MARK_SETUP. Only the decoder and the callback differ.
                    val dy = decodeDynamicMarkSetup(payload.duplicate())

                    Log.i("UWIS", "DynamicMarkSetup: id=${dy.id} lon=${dy.lon} lat=${dy.lat} alias=${dy.alias ?: "-"} depth=${dy.depthMeters ?: "-"}")
                    for (l in listeners) l.onDynamicMarkSetup(dy)

                }

                // ==============================
                // ALARM SETUP パケット
                //
                //[Offset]   [Value]
                // 0     RESERVED
                // 1     RESERVED
                // 2     RESERVED
                // 3     RESERVED
                // 4     RESERVED
                // 5     RESERVED
                // 6     RESERVED
                // 7     RESERVED
                // 8–27   description string (null terminated)
                // 28    Alarm Identifier ID
                // 29    Alarm Group ID
                // 30    priority
                // 31    Acknowledgement flag
                // 32–37  Alarm alias (null terminated)
                // ==============================
                TYPE_ALARM_SETUP -> {
                    // ALARMセットアップは最低38バイト必要
                    require(payload.remaining() >= 38) { "AlarmSetup too short: ${payload.remaining()}" }
                    // rawをコピー保持 → decodeAlarmSetup で読み出して onAlarmSetup を呼ぶ
                    val raw = ByteArray(38) { idx -> payload.get(idx) }
                    // rawPayload is set in also before the log line and the dispatch, so every
                    // listener sees the 38-byte copy.
                    val info = decodeAlarmSetup(payload.duplicate()).also { it.rawPayload = raw }
                    Log.i("UWIS", "AlarmSetup: id=${info.alarmId} alias=${info.alias ?: "-"} prio=${info.priority ?: "-"} ack=${info.requiresAck}")

                    for (l in listeners) l.onAlarmSetup(info)

                }

                // ==============================
                // GROUP_SETUP（現状は無視）
                // ==============================
                TYPE_GROUP_SETUP -> {
                    // No listener callback exists for this type. The packet reaches listeners only
                    // through the onRaw call made earlier.
                    Log.i("UWIS", "GroupSetup (ignored for now)")
                }

                TYPE_START_SETUP -> {
                    Log.i("UWIS", "StartSetup")
                    // onStartSetup takes no arguments, so any payload bytes reach listeners only
                    // through onRaw.
                    for (l in listeners) l.onStartSetup()
                }

                // Paired with START_SETUP: setup packets of types 16–20 can arrive between the two
                // callbacks.
                TYPE_FINISH_SETUP -> {
                    Log.i("UWIS", "FinishSetup")
                    for (l in listeners) l.onFinishSetup()
                }

                // ==============================
                // 未対応 type
                // ==============================
                else -> {
                    // 未対応の type
                    Log.w("UWIS", "Unhandled type=$type payload_len=$payloadLen")
                }
            }
        } catch (t: Throwable) {
            // ここでまとめて捕捉 → アプリは落ちずログ終了
            Log.e("UWIS", "Packet decode error (type=$type)", t)
        }

        /* ------------------------------------------------------
           8) デコード結果に依存しない受信カウンタのログ
           ------------------------------------------------------ */
        Log.i("UWIS", "RX #$rxSeq (type=$type, ${totalLen} B)")

    }

    /** 有限かつ経緯度の範囲内なら (lon, lat) を返し、それ以外は null */
    private fun pairOrNull(lon: Double, lat: Double): Pair<Double, Double>? =
        if (lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0) (lon to lat) else null

    /** checksum（先頭4バイト除外の u32 加算、0..0xFFFF_FFFF） */
    internal fun sum32SkippingFirst4(bytes: ByteArray): Int {
        // The sum covers header bytes 4..15 as well as the payload. Each byte is added unsigned,
        // and the running Long is masked to 32 bits after each addition. For a datagram passing
        // onRawPacket's length check (at most 65551 bytes), the total stays below 0x0100_0000, so
        // the mask never changes it there. Example: bytes 4 and 5 of 0xFF and 0x01 with all others
        // zero give 0x100.
        var sum = 0L
        // 仕様：先頭4バイトを除いた範囲を 8bit 単位で合計
        for (i in 4 until bytes.size) {
            sum = (sum + (bytes[i].toInt() and 0xFF)) and 0xFFFF_FFFFL
        }
        // toInt keeps the low 32 bits, so a sum with bit 31 set would come out as a negative Int,
        // matching how the declared value is assembled.
        return sum.toInt()
    }

    // ---- ユーティリティ: ISO-8859-1文字列読み出し（終端0x00 まで）----
    private val ISO_8859_1: Charset = Charset.forName("ISO-8859-1") // Latin-1（8bit単位で安全）

    /**
     * Reads by absolute index, so bb's position is unchanged. Only bytes before the first 0x00
     * count, and any bytes after it are ignored even if nonzero. ISO-8859-1 maps each byte to
     * exactly one char, so the string length equals the number of bytes kept. Example:
     * 'A','B',0x00,'C' gives "AB".
     */
    private fun readIsoNullPadded(bb: ByteBuffer, off: Int, len: Int): String? {
        // 1) 指定範囲の生バイトを一度コピー
        val raw = ByteArray(len) { i -> bb.get(off + i) }
        // 2) 最初のヌル(0x00)までを切り出す
        val trimmed = raw.takeWhile { it != 0.toByte() }.toByteArray()
        // 3) ISO-8859-1で安全に文字化（消失しない）
        val text = String(trimmed, ISO_8859_1)
        // ifBlank returns null both for a field starting with 0x00 and for text made only of
        // whitespace, so callers see null instead of a blank string.
        return text.ifBlank { null }
    }

    /* =========================
       データ格納
       ========================= */

    // ---- 各ペイロードの構造（表示/伝播させるための入れ物）----
    data class DiverInfo(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val depthMeters: Double?
    )

    // 拡張インタフェース：位置を出したいリスナーはこちらを実装
    interface DiverPositionListener : Listener {
        /**
         * Listeners implementing this receive the full position source instead of the reliable
         * flag passed to onDiverInfo.
         */
        fun onDiverPosition(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, source: DiverPositionSource)
    }

    /**
     * This check replaces, rather than adds to, the plain callback. A DiverPositionListener never
     * gets onDiverInfo for the same packet. Other listeners get reliable = true only when the
     * source is ACOUSTIC.
     */
    internal fun dispatchDiverPosition(
        listener: Listener, diverId: Int, lon: Double, lat: Double, depthMeters: Double?, source: DiverPositionSource
    ) {
        if (listener is DiverPositionListener) {
            listener.onDiverPosition(diverId, lon, lat, depthMeters, source)
        } else {
            // 互換：従来の onDiverInfo を呼ぶ
            listener.onDiverInfo(diverId, lon, lat, depthMeters, source == DiverPositionSource.ACOUSTIC)
        }
    }

    /**
     * Missing coordinates are NaN here, not null. onRawPacket turns them back into null through
     * pairOrNull before listeners see them.
     */
    data class BuoyStatus(
        val masterLon: Double,
        val masterLat: Double,
        val s1Lon: Double,
        val s1Lat: Double,
        val s2Lon: Double,
        val s2Lat: Double,
        val conn: Int
    )

    // アラーム内容をフル保持（プロパティ）
    data class AlarmSentMsg(
        val alarmId: Int,
        val senderDiverId: Int,
        val recipientMask: ByteArray
    ) {
        /**
         * Overridden because the generated equals would compare the ByteArray by reference.
         * contentEquals compares the mask bytes, so two messages decoded from identical payloads
         * are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AlarmSentMsg) return false
            return alarmId == other.alarmId && senderDiverId == other.senderDiverId &&
                    recipientMask.contentEquals(other.recipientMask)
        }

        /**
         * Uses contentHashCode so that equal messages, as defined by equals above, also produce
         * equal hashes.
         */
        override fun hashCode(): Int {
            var result = alarmId
            result = 31 * result + senderDiverId
            result = 31 * result + recipientMask.contentHashCode()
            return result
        }
    }

    /**
     * rawPayload is a var declared outside the constructor, so the generated equals, hashCode,
     * toString and copy ignore it. A copy() starts with an empty array.
     */
    data class DiverSetup(
        val diverId: Int,
        val alias: String?,
        val unitSerial: String?
    ) { var rawPayload: ByteArray = ByteArray(0) }

    /**
     * Same rawPayload rule as DiverSetup. priority is declared nullable, but decodeAlarmSetup
     * always supplies a value.
     */
    data class AlarmSetup(
        val alarmId: Int,
        val alias: String?,
        val description: String?,
        val priority: Int?,
        val requiresAck: Boolean
    ) { var rawPayload: ByteArray = ByteArray(0) }

    /**
     * MasterSetup 本体
     * MasterSetupModel と元 payload をまとめる
     */
    data class MasterSetup(
        val model: MasterSetupModel
    ) {
        // UWISからの元payload
        var rawPayload: ByteArray = ByteArray(0)

        // 互換用：従来の診断表示やログで使いやすい値だけ露出
        val diverCount: Int get() = model.numDivers
    }

    /**
     * lon and lat come straight from dividing the raw Int, with no sentinel check. description is
     * the raw unsigned byte from offset 29.
     */
    data class StaticMarkSetup(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val alias: String?,
        val depthMeters: Double?,
        val groupId: Int,
        val visual: Int,
        val description:Int
    ) { var rawPayload: ByteArray = ByteArray(0) }

    /**
     * Same fields and decoding as StaticMarkSetup, kept as a separate type so each has its own
     * listener callback.
     */
    data class DynamicMarkSetup(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val alias: String?,
        val depthMeters: Double?,
        val groupId: Int,
        val visual: Int,
        val description: Int
    ) { var rawPayload: ByteArray = ByteArray(0) }

    /**
     * Built only by decodeAuthResponse, and its fields reach authResultHandler separately, not as
     * this object.
     */
    data class AuthResp(
        val nonce: Int,        // u32
        val success: Boolean,  // u8 -> Boolean
        val level: Int         // u8
    )

    /*
     * リスナー
     * このファイルでデコード済みの内容を受け取る
     */
    interface Listener {
        /**
         * Called only for listeners that do not implement DiverPositionListener.
         */
        fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {}
        fun onAck(nonce: Int) {}
        fun onError(nonce: Int, errorCode: Int) {}
        fun onBuoyStatus(
            master: Pair<Double, Double>?,
            s1: Pair<Double, Double>?,
            s2: Pair<Double, Double>?,
            conn: Int
        ) {}

        /**
         * Receives the whole datagram, header included, and runs before any type-specific callback
         * for the same packet.
         */
        fun onRaw(type: Int, bytes: ByteArray) {}

        /**
         * All callbacks have empty default bodies, so an implementation overrides only the packet
         * types it needs.
         */
        fun onMasterSetup(info: MasterSetup) {}   // 既定は noop
        fun onDiverSetup(info: DiverSetup) {}
        fun onStaticMarkSetup(info: StaticMarkSetup) {}
        fun onDynamicMarkSetup(info: DynamicMarkSetup) {}
        fun onAlarmSetup(info: AlarmSetup) {}
        fun onStartSetup() {}
        fun onFinishSetup() {}
        fun onStartDive() {}
        fun onEndDive() {}

        // onAlarmSent はデータクラスを受け取る
        fun onAlarmSent(msg: AlarmSentMsg) {}
    }

// =========================
// Auth Response (0xE1) 用
// =========================
    private fun decodeAuthResponse(bb: ByteBuffer): AuthResp {
        // The caller does not check the length first, so this require is the only guard for
        // AUTH_RESPONSE.
        require(bb.remaining() >= 6) { "AuthResponse too short: ${bb.remaining()}" }
        // order changes only the duplicate passed in. Absolute reads ignore position, so the nonce
        // always comes from bytes 0..3.
        bb.order(ByteOrder.BIG_ENDIAN)

        val nonce = bb.getInt(0)                 // u32
        // Any nonzero byte counts as success. Example: 0x02 gives true.
        val success = (bb.get(4).toInt() and 0xFF) != 0  // u8 -> Boolean
        val level = bb.get(5).toInt() and 0xFF   // u8
        return AuthResp(nonce, success, level)
    }

// =========================
// DIVER_INFO decode
// =========================
    private fun decodeDiverInfo(bb: ByteBuffer): DiverInfo {
        // This repeats the caller's require, so the decoder is also guarded when called on its
        // own.
        require(bb.remaining() >= 16) { "DI too short: ${bb.remaining()}" }
        bb.order(ByteOrder.BIG_ENDIAN)

        // Reading as a signed Int lets values above 0x7FFFFFFF become negative degrees. Example:
        // raw -1234567890 gives -123.456789.
        val lonRaw   = bb.getInt(0)         // u32（int32で読む）
        val latRaw   = bb.getInt(4)
        val depthRaw = bb.getShort(8).toInt() and 0xFFFF // u16
        // 10..13 は未使用、14 = ID
        val id = bb.get(14).toInt() and 0xFF
        // 0x80000000 (Int.MIN_VALUE) marks a missing coordinate and becomes NaN instead of
        // -214.7483648.
        val lon = if (lonRaw == 0x80000000.toInt()) Double.NaN else lonRaw / 1e7
        val lat = if (latRaw == 0x80000000.toInt()) Double.NaN else latRaw / 1e7
        // Depth is in hundredths of a metre, with 0xFFFF as the missing marker. Example: 1234
        // gives 12.34 m and 0xFFFF gives null.
        val depthMeters = if (depthRaw == 0xFFFF) null else depthRaw / 100.0

        return DiverInfo(id, lon, lat, depthMeters)
    }

// =========================
// BUOY_INFO decode
// =========================
    private fun decodeBuoyStatus(bb: ByteBuffer): BuoyStatus {
        require(bb.remaining() >= 27) { "BuoyInfo too short: ${bb.remaining()}" }
        bb.order(ByteOrder.BIG_ENDIAN)

        // 0x80000000 を「未接続」として null に丸める補助
        fun toDegOrNull(v: Int): Double? =
            if (v == 0x80000000.toInt()) null else (v / 1e7)

        // Each coordinate is read independently, so one half of a pair can be the sentinel while
        // the other is valid.
        val mLonRaw  = bb.getInt(0)
        val mLatRaw  = bb.getInt(4)
        val s1LonRaw = bb.getInt(8)
        val s1LatRaw = bb.getInt(12)
        val s2LonRaw = bb.getInt(16)
        val s2LatRaw = bb.getInt(20)
        // The temperature is used only in the log line below, shown as "?" for 0xFFFF or divided
        // by 100.
        val tempRaw  = bb.getShort(24).toInt() and 0xFFFF
        val conn     = bb.get(26).toInt() and 0xFF

        val masterLon = toDegOrNull(mLonRaw)
        val masterLat = toDegOrNull(mLatRaw)
        val s1Lon     = toDegOrNull(s1LonRaw)
        val s1Lat     = toDegOrNull(s1LatRaw)
        val s2Lon     = toDegOrNull(s2LonRaw)
        val s2Lat     = toDegOrNull(s2LatRaw)

        Log.i(
            "UWIS",
            "BI conn=$conn tempC=${if (tempRaw == 0xFFFF) "?" else tempRaw / 100.0} " +
                    "m=(${masterLon},${masterLat}) s1=(${s1Lon},${s1Lat}) s2=(${s2Lon},${s2Lat})"
        )

        // The nulls from toDegOrNull become NaN here, because BuoyStatus fields are non-null
        // Doubles.
        return BuoyStatus(
            masterLon = masterLon ?: Double.NaN,
            masterLat = masterLat ?: Double.NaN,
            s1Lon = s1Lon ?: Double.NaN,
            s1Lat = s1Lat ?: Double.NaN,
            s2Lon = s2Lon ?: Double.NaN,
            s2Lat = s2Lat ?: Double.NaN,
            conn = conn
        )
    }

// =========================
// MASTER_SETUP decode
// =========================
    /**
     * MasterSetup 本体のパース（先頭68バイト）
     * 解析は MasterSetupCodec 側に集約（returns MasterSetupModel）
     */
    private fun decodeMasterSetup(bb: ByteBuffer): MasterSetup {
        // MasterSetupCodec.SIZE is the only length rule, and any bytes after it are not passed on.
        if (bb.remaining() < MasterSetupCodec.SIZE) {
            throw IllegalArgumentException("MasterSetup too short: ${bb.remaining()}")
        }

        // payload を保持
        val rawPayload = ByteArray(MasterSetupCodec.SIZE).also { dst ->
            val slice = bb.duplicate()
            // position(0) on the duplicate makes the bulk read start at the payload's first byte
            // without moving bb.
            slice.position(0)
            slice.get(dst, 0, MasterSetupCodec.SIZE)
        }

        // MasterSetupCodec.decode gets the copied array, and the same array then becomes
        // rawPayload.
        val model = MasterSetupCodec.decode(rawPayload)
        return MasterSetup(model).also { it.rawPayload = rawPayload }
    }

// =========================
// STATIC_MARK_SETUP decode
// =========================
    private fun decodeStaticMarkSetup(bb: ByteBuffer): StaticMarkSetup {
        // 39 covers offsets 0..38, the end of the alias field read below.
        if (bb.remaining() < 39) {
            throw IllegalArgumentException("StaticMarkSetup too short: ${bb.remaining()}")
        }
        bb.order(ByteOrder.BIG_ENDIAN)

        // A separate duplicate is used for the relative bulk read, so bb keeps its position for
        // the absolute reads that follow.
        val raw = ByteArray(39).also {
            val slice = bb.duplicate().also { it.position(0) }
            slice.get(it, 0, 39)
        }

        // Unlike decodeDiverInfo, 0x80000000 gets no special handling here; it divides to
        // -214.7483648 and is passed on as is.
        val lon = bb.getInt(0) / 1e7
        val lat = bb.getInt(4) / 1e7
        val depthRaw = bb.getShort(8).toInt() and 0xFFFF
        // ID, description, group and visual are single unsigned bytes at offsets 29..32, each in
        // 0..255.
        val id = bb.get(30).toInt() and 0xFF
        val description = bb.get(29).toInt() and 0xFF
        val groupId = bb.get(31).toInt() and 0xFF
        val visual  = bb.get(32).toInt() and 0xFF

        val alias = readIsoNullPadded(bb, off = 33, len = 6) // 33..38
        // Same depth rule as DIVER_INFO: hundredths of a metre, with 0xFFFF giving null.
        val depth = if (depthRaw == 0xFFFF) null else depthRaw / 100.0

        return StaticMarkSetup(id, lon, lat, alias, depth, groupId, visual,description).also {
            it.rawPayload = raw
        }
    }

// =========================
// Dynamic MARK_SETUP decode
// =========================
    private fun decodeDynamicMarkSetup(bb: ByteBuffer): DynamicMarkSetup {
        // Same 39-byte layout and steps as decodeStaticMarkSetup; only the result type differs.
        if (bb.remaining() < 39) {
            throw IllegalArgumentException("DynamicMarkSetup too short: ${bb.remaining()}")
        }
        bb.order(ByteOrder.BIG_ENDIAN)

        val raw = ByteArray(39).also {
            val slice = bb.duplicate().also { it.position(0) }
            slice.get(it, 0, 39)
        }

        val lon = bb.getInt(0) / 1e7
        val lat = bb.getInt(4) / 1e7
        val depthRaw = bb.getShort(8).toInt() and 0xFFFF
        val id = bb.get(30).toInt() and 0xFF
        val description = bb.get(29).toInt() and 0xFF
        val groupId = bb.get(31).toInt() and 0xFF
        val visual  = bb.get(32).toInt() and 0xFF

        val alias = readIsoNullPadded(bb, off = 33, len = 6) // 33..38
        val depth = if (depthRaw == 0xFFFF) null else depthRaw / 100.0

        return DynamicMarkSetup(id, lon, lat, alias, depth, groupId, visual,description).also {
            it.rawPayload = raw
        }
    }

// =========================
// DIVER_SETUP decode
// =========================
    private fun decodeDiverSetup(bb: ByteBuffer): DiverSetup {
        // 73 covers offsets 0..72, the end of the alias field at 67..72.
        if (bb.remaining() < 73) {
            throw IllegalArgumentException("DiverSetup too short: ${bb.remaining()}")
        }
        bb.order(ByteOrder.BIG_ENDIAN)

        // The ID offset comes from DiverSetupCodec rather than a literal, so it follows that
        // constant.
        val diverId = bb.get(DiverSetupCodec.OFF_DIVER_ID).toInt() and 0xFF
        val alias  = readIsoNullPadded(bb, off = 67, len = 6) // 67..72

        // unitSerial を 46..61 から取得（ISO-8859-1, 16B）
        val unitSerial = readIsoNullPadded(bb, off = 46, len = 16)

        // rawPayload stays empty here; onRawPacket fills it with its own 73-byte copy.
        return DiverSetup(diverId, alias, unitSerial)
    }

// =========================
// ALARM_SETUP decode
// =========================
    private fun decodeAlarmSetup(bb: ByteBuffer): AlarmSetup {
        if (bb.remaining() < 38) {
            throw IllegalArgumentException("AlarmSetup too short: ${bb.remaining()}")
        }
        bb.order(ByteOrder.BIG_ENDIAN)

        // Offsets 0..7 are never read. The description runs through offset 27 and stops early at a
        // null byte.
        val desc   = readIsoNullPadded(bb, off = 8,  len = 20)  // 8..27
        val id     = bb.get(28).toInt() and 0xFF
        // Offset 29 is never read, so the group ID is not carried into AlarmSetup.
        val prio   = bb.get(30).toInt() and 0xFF
        // Not masked, so the value can be negative, but only bit 0 is tested below, and that bit
        // is unaffected.
        val flags  = bb.get(31).toInt()
        val alias  = readIsoNullPadded(bb, off = 32, len = 6)   // 32..37
        val ack    = (flags and 0x01) != 0

        return AlarmSetup(id, alias, desc, prio, ack)
    }

// =========================
// ALARM_SENT decode
// =========================
    private fun decodeAlarmSent(bb: ByteBuffer): AlarmSentMsg {
        // Relative reads start at the duplicate's position 0 and move it 15 bytes forward, and any
        // later bytes are ignored.
        if (bb.remaining() < 15) throw IllegalArgumentException("AlarmSent too short: ${bb.remaining()}")

        // 0: Alarm Identifier (u8)
        val alarmId = bb.get().toInt() and 0xFF

        // 1: Sender Diver ID (u8)
        val sender = bb.get().toInt() and 0xFF

        // 2..14: recipient mask (13 bytes)
        val mask = ByteArray(13)
        // Fills all 13 bytes from position 2 onward, covering offsets 2..14.
        bb.get(mask)

        return AlarmSentMsg(alarmId, sender, mask)
    }

// =========================
// DIVE_LOG_CONTENT decode
// Payload(BE):
//   repeated { u32 epochSec, u8 code, u8 length, bytes[length] }
// ・epochSec は "以前と同じエポック(おそらくGPSエポック)" なので
//   Unix秒に直すには GPS_LEAP_SECONDS_2025_10_15(=18) を引く
// ・末尾の不完全レコード/1〜5バイトの端切れは無視（落とさない）
// ・戻り値は件数。
// =========================
    private fun handleDiveLogContentPayload(bb: ByteBuffer): Int {
        // Every read in the loop is relative, so the duplicate's position walks through the
        // records one after another.
        bb.order(ByteOrder.BIG_ENDIAN)

        var count = 0

        // Each record needs a 6-byte header. Example: a 15-byte payload holding a record of length
        // 3 and then one of length 0 yields count 2 with nothing left over.
        while (bb.remaining() >= 6) { // 最低 u32+u8+u8 は必要
            val epochRaw = getU32(bb)        // u32 → Long
            val type     = bb.get().toInt() and 0xFF
            val recordLen = bb.get().toInt() and 0xFF

            // The record header has already been consumed. The partial record reaches neither
            // callback, is not counted, and ends the whole packet.
            if (bb.remaining() < recordLen) {
                Log.w("UWIS", "DiveLogContent: truncated record (len=$recordLen rem=${bb.remaining()})")
                break
            }

            // Rebuilds the 6 header bytes just read, big-endian, for onDiveLogHeader, which runs
            // before the record body is copied.
            val header = ByteArray(6).also { hb ->
                hb[0] = ((epochRaw shr 24) and 0xFF).toByte()
                hb[1] = ((epochRaw shr 16) and 0xFF).toByte()
                hb[2] = ((epochRaw shr  8) and 0xFF).toByte()
                hb[3] = ( epochRaw          and 0xFF).toByte()
                hb[4] = (type               and 0xFF).toByte()
                hb[5] = (recordLen          and 0xFF).toByte()
            }
            diveLogListeners.forEach { l ->
                runCatching { l.onDiveLogHeader(epochRaw, header) }
                    .onFailure { e -> Log.e("UWIS", "DiveLog listener error (header)", e) }
            }

            // A fresh array per record, so a listener that keeps buf is not affected by later
            // records.
            val buf = ByteArray(recordLen)
            bb.get(buf)

            // epoch(GPS→Unix) 変換（18秒補正）
            val epochUtcSec = max(0L, epochRaw - GPS_LEAP_SECONDS_2025_10_15)
            // max clamps the result at 0, so raw epochs below 18 map to the Unix epoch instead of
            // going negative. Example: raw 1000000018 gives 1000000000.
            val inst = Instant.ofEpochSecond(epochUtcSec)

            diveLogListeners.forEach { l ->
                runCatching { l.onDiveLogRecord(inst, type, buf) }
                    .onFailure { e -> Log.e("UWIS", "DiveLog listener error", e) }
            }

            // Counted even if every listener threw, because each failure is caught inside
            // runCatching.
            count++
        }

        // Zero leftover bytes means an exact fit. Six or more cannot remain here, because the loop
        // only ends on a truncated record or fewer than 6 bytes.
        if (bb.remaining() in 1..5) {
            Log.w("UWIS", "DiveLogContent: trailing ${bb.remaining()} stray bytes (ignored)")
        }

        // 返したい指標は表示用に件数を
        return count
    }

    /**
     * A relative read that advances position by 4. Masking turns 0xFFFFFFFF, read as Int -1, into
     * 4294967295.
     */
    private fun getU32(be: ByteBuffer): Long = be.getInt().toLong() and 0xFFFF_FFFFL
}
