package com.example.uwisviewer.wire

enum class DiverPositionSource {
    ACOUSTIC,
    SURFACE_GPS,
    INVALID;

    companion object {
        // Bit 0x80 marks a surface GPS fix; the low three bits must all be set for an acoustic fix.
        fun fromConnectionStatus(status: Int): DiverPositionSource {
            // Checked first, so a surface GPS fix wins even when the acoustic bits are also set.
            if (status and 0x80 != 0) return SURFACE_GPS
            return if (status and 0x07 == 0x07) ACOUSTIC else INVALID
        }
    }
}
