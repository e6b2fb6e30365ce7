/*
 * Picks a round scale-bar distance and the pixel width that covers it, from a function that maps
 * pixel offsets to meters. Non-finite or non-positive input gives null.
 */
package com.example.uwisviewer.ui

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

object ScaleBarMath {
    data class Bar(val meters: Double, val pixels: Float)

    fun calculate(maxPixels: Float, distanceAtPixels: (Float) -> Double?): Bar? {
        if (!maxPixels.isFinite() || maxPixels <= 0f) return null
        val maxMeters = distanceAtPixels(maxPixels)
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: return null
        // Largest 5/2/1 × 10^n distance that still fits into the available width
        val magnitude = 10.0.pow(floor(log10(maxMeters)))
        /**
         * For example, maxMeters 3700 gives magnitude 1000 and candidates 5000, 2000 and 1000, so
         * 2000 is chosen.
         */
        val meters = listOf(5.0, 2.0, 1.0)
            .map { it * magnitude }
            .firstOrNull { it <= maxMeters }
            ?: return null

        // Binary search for the pixel width that covers that distance
        var lower = 0f
        var upper = maxPixels
        /**
         * This assumes distance grows with offset; 16 halvings narrow the interval to
         * maxPixels/65536.
         */
        repeat(16) {
            val mid = (lower + upper) / 2f
            val distance = distanceAtPixels(mid)
                ?.takeIf { it.isFinite() && it >= 0.0 }
                ?: return null
            if (distance < meters) lower = mid else upper = mid
        }
        return Bar(meters, (lower + upper) / 2f)
    }
}
