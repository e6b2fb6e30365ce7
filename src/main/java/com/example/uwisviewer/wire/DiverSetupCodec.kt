package com.example.uwisviewer.wire

// In-place accessors on the 73-byte DIVER_SETUP payload (serial 46..61, alias 67..72 as PacketRouter reads them).
object DiverSetupCodec {
    const val OFF_DIVER_ID = 62
    const val OFF_DIVE_BUDDY_ID = 63 // 0 = no dive buddy

    fun readDiveBuddyId(p: ByteArray): Int = p[OFF_DIVE_BUDDY_ID].toInt() and 0xFF

    fun writeDiveBuddyId(p: ByteArray, id: Int) {
        p[OFF_DIVE_BUDDY_ID] = id.toByte()
    }

    fun writeDiverId(p: ByteArray, id: Int) {
        p[OFF_DIVER_ID] = id.toByte()
    }
}
