package com.example.uwisviewer.wire

import java.time.Instant

// DIVE_LOG_CONTENT / END_DIVE_LOG_TRANSFER records as PacketRouter decodes them.
interface DiveLogListener {
    // Raw device epoch (not leap-corrected) and the record's 6-byte header.
    fun onDiveLogHeader(deviceUnixSeconds: Long, headerPayload: ByteArray)
    fun onDiveLogRecord(tsUtc: Instant, entryType: Int, payload: ByteArray)
    fun onDiveLogEnded()
}
