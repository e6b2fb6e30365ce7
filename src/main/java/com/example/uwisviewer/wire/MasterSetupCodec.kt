/*
 * Converts the fixed 68-byte big-endian master setup payload to and from MasterSetupModel. decode
 * reads each field at its offset and keeps a copy of the first 68 bytes on the model. encode
 * starts from that copy and overwrites only the modelled fields. As a result, reserved bytes and
 * any unmodelled bits survive a decode, edit and encode round trip.
 */
package com.example.uwisviewer.wire

import java.nio.ByteBuffer
import java.nio.ByteOrder

object MasterSetupCodec {
    const val SIZE = 68

    // Layout (big-endian):
    //  0..23  s32 ×6  lon/lat of master, slave 1, slave 2 (1e-7 deg, 0x80000000 = not set)
    // 24..39  slave 1 serial (16 B ISO-8859-1, zero padded)
    // 40..55  slave 2 serial (16 B ISO-8859-1, zero padded)
    // 56      u8   salinity (ppt)
    // 57      reserved
    // 58..59  s16  water temperature (centi-°C)
    // 60      u8   system options (bits 3-4 = mode)
    // 61      u8   number of divers
    // 62      u8   number of static marks
    // 63      u8   number of dynamic marks
    // 64..67  reserved
    private const val OFF_LON_MASTER = 0
    private const val OFF_LAT_MASTER = 4
    private const val OFF_LON_SLAVE1 = 8
    private const val OFF_LAT_SLAVE1 = 12
    private const val OFF_LON_SLAVE2 = 16
    private const val OFF_LAT_SLAVE2 = 20
    private const val OFF_SLAVE1_SERIAL = 24
    private const val OFF_SLAVE2_SERIAL = 40
    private const val SERIAL_LEN = 16
    private const val OFF_SALT_PPT = 56
    private const val OFF_WATER_TEMP = 58
    private const val OFF_SYSTEM_OPTIONS = 60
    private const val OFF_NUM_DIVERS = 61
    private const val OFF_NUM_STATIC_MARKS = 62
    private const val OFF_NUM_DYNAMIC_MARKS = 63

    /**
     * Marks an unset coordinate: decode maps it to null and encode writes it for null. A set value
     * of 123456789 means 12.3456789°.
     */
    private const val COORD_NOT_SET = Int.MIN_VALUE // 0x80000000

    fun decode(raw: ByteArray): MasterSetupModel {
        // Shorter input throws IllegalArgumentException. Longer input is accepted, but only its
        // first 68 bytes are read and kept.
        require(raw.size >= SIZE) { "Incomplete master setup." }
        val b = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
        fun coord(o: Int) = b.getInt(o).takeUnless { it == COORD_NOT_SET }
        // Text stops at the first zero byte, so "AB12" followed by zero padding decodes as AB12.
        // An all-zero or blank field becomes null.
        fun text(o: Int) = String(raw, o, SERIAL_LEN, Charsets.ISO_8859_1).substringBefore('\u0000').ifBlank { null }
        // Masks the sign, so byte 0xFF reads as 255 rather than -1.
        fun u8(o: Int) = raw[o].toInt() and 255
        return MasterSetupModel(
            longitudeMaster = coord(OFF_LON_MASTER),
            latitudeMaster = coord(OFF_LAT_MASTER),
            longitudeSlave1 = coord(OFF_LON_SLAVE1),
            latitudeSlave1 = coord(OFF_LAT_SLAVE1),
            longitudeSlave2 = coord(OFF_LON_SLAVE2),
            latitudeSlave2 = coord(OFF_LAT_SLAVE2),
            slave1Serial = text(OFF_SLAVE1_SERIAL),
            slave2Serial = text(OFF_SLAVE2_SERIAL),
            saltPpt = u8(OFF_SALT_PPT),
            waterTempCentiCelsius = b.getShort(OFF_WATER_TEMP).toInt(),
            systemOptions = u8(OFF_SYSTEM_OPTIONS),
            numDivers = u8(OFF_NUM_DIVERS),
            numStaticMarks = u8(OFF_NUM_STATIC_MARKS),
            numDynamicMarks = u8(OFF_NUM_DYNAMIC_MARKS)
        ).also { it.rawBasePayload = raw.copyOf(SIZE) }
    }

    fun encode(m: MasterSetupModel): ByteArray {
        // Copies the base so encoding never changes the payload stored on the model. Without a
        // base, the reserved bytes are written as zero.
        val out = m.rawBasePayload?.copyOf(SIZE) ?: ByteArray(SIZE)
        val b = ByteBuffer.wrap(out).order(ByteOrder.BIG_ENDIAN)
        fun coord(o: Int, v: Int?) { b.putInt(o, v ?: COORD_NOT_SET) }
        fun text(o: Int, v: String?) {
            val bytes = (v ?: "").toByteArray(Charsets.ISO_8859_1)
            // A serial longer than 16 bytes in ISO-8859-1 is rejected with
            // IllegalArgumentException before anything in the field is touched.
            require(bytes.size <= SERIAL_LEN) { "Serial is longer than $SERIAL_LEN characters." }
            // Clears the whole field first, so a shorter new serial leaves no bytes of the old one
            // and keeps the zero padding.
            out.fill(0, o, o + SERIAL_LEN)
            bytes.copyInto(out, o)
        }
        coord(OFF_LON_MASTER, m.longitudeMaster)
        coord(OFF_LAT_MASTER, m.latitudeMaster)
        coord(OFF_LON_SLAVE1, m.longitudeSlave1)
        coord(OFF_LAT_SLAVE1, m.latitudeSlave1)
        coord(OFF_LON_SLAVE2, m.longitudeSlave2)
        coord(OFF_LAT_SLAVE2, m.latitudeSlave2)
        text(OFF_SLAVE1_SERIAL, m.slave1Serial)
        text(OFF_SLAVE2_SERIAL, m.slave2Serial)
        // toByte keeps only the low 8 bits, so 300 would be written as 44. Salinity, options and
        // counts must stay within 0..255.
        out[OFF_SALT_PPT] = m.saltPpt.toByte()
        // The value is centi-°C as s16: 1850 means 18.50 °C and -250 means -2.50 °C. Values
        // outside -32768..32767 wrap.
        b.putShort(OFF_WATER_TEMP, m.waterTempCentiCelsius.toShort())
        out[OFF_SYSTEM_OPTIONS] = m.systemOptions.toByte()
        out[OFF_NUM_DIVERS] = m.numDivers.toByte()
        out[OFF_NUM_STATIC_MARKS] = m.numStaticMarks.toByte()
        out[OFF_NUM_DYNAMIC_MARKS] = m.numDynamicMarks.toByte()
        return out
    }
}
