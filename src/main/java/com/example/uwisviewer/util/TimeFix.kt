package com.example.uwisviewer.util

import java.time.Instant
import kotlin.math.max

object TimeFix {
    // The device clock runs on GPS time, 18 s ahead of UTC (same correction as PacketRouter).
    private const val GPS_LEAP_SECONDS = 18L

    fun deviceUnixToUtcInstant(deviceSec: Long): Instant =
        Instant.ofEpochSecond(max(0L, deviceSec - GPS_LEAP_SECONDS))
}
