package com.example.uwisviewer.ui

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geodesy helpers for the measure tool.
 */
internal object MeasureMath {

    /**
     * bearing is null when the direction is undefined; it is in [0, 360) otherwise.
     */
    data class Result(val meters: Double, val bearing: Double?)

    /**
     * Haversine distance plus initial true bearing from A to B.
     * Bearing is null when the points are less than a centimetre apart.
     */
    fun between(latA: Double, lonA: Double, latB: Double, lonB: Double): Result {
        /**
         * Mean Earth radius in metres.
         */
        val r = 6_371_000.0
        val phiA = Math.toRadians(latA)
        val phiB = Math.toRadians(latB)
        val dLambda = Math.toRadians(lonB - lonA)
        val h = (sin((phiB - phiA) / 2).pow(2) +
            cos(phiA) * cos(phiB) * sin(dLambda / 2).pow(2)).coerceIn(0.0, 1.0)
        val meters = 2 * r * atan2(sqrt(h), sqrt(1 - h))

        /**
         * Below 1 cm the direction is numerically meaningless.
         */
        if (meters < 0.01) return Result(meters, null)
        val y = sin(dLambda) * cos(phiB)
        val x = cos(phiA) * sin(phiB) - sin(phiA) * cos(phiB) * cos(dLambda)
        /**
         * atan2 returns (-180, 180]; the shift maps it into [0, 360), e.g. -90 becomes 270.
         */
        val bearing = (Math.toDegrees(atan2(y, x)) + 360) % 360
        return Result(meters, bearing)
    }
}
