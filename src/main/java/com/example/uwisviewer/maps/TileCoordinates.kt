/*
 * Converts longitude and latitude to Web Mercator tile indices and converts pixel positions at a
 * zoom back to degrees, with 256-pixel tiles. Bounds rejects unsupported extents when built, so
 * count can sum the tiles it covers over a zoom range.
 */
package com.example.uwisviewer.maps

import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.sinh
import kotlin.math.tan

object TileCoordinates {
    /**
     * Latitudes beyond this limit are clamped before projecting.
     */
    const val MAX_LAT = 85.05112878

    fun x(lon: Double, z: Int): Int {
        val n = 1 shl z
        // For example, lon 0 at z 1 gives 1, and lon 180 gives n, which is clamped to n - 1.
        return floor(((lon + 180) / 360) * n).toInt().coerceIn(0, n - 1)
    }

    fun y(lat: Double, z: Int): Int {
        val clamped = lat.coerceIn(-MAX_LAT, MAX_LAT)
        val radians = Math.toRadians(clamped)
        // Yields 0 at the north limit and 1 at the south limit, so rows grow southward.
        val normalized = (1 - asinh(tan(radians)) / Math.PI) / 2
        val n = 1 shl z
        return floor(normalized * n).toInt().coerceIn(0, n - 1)
    }

    fun latitude(pixelY: Double, z: Int): Double {
        val n = Math.PI * (1 - 2 * pixelY / (256.0 * (1 shl z)))
        return Math.toDegrees(atan(sinh(n)))
    }

    fun longitude(pixelX: Double, z: Int): Double {
        return pixelX / (256.0 * (1 shl z)) * 360 - 180
    }

    data class Bounds(val west: Double, val south: Double, val east: Double, val north: Double) {
        init {
            require(listOf(west, south, east, north).all { it.isFinite() } &&
                    west < east && south < north &&
                    west >= -180 && east <= 180 &&
                    south >= -MAX_LAT && north <= MAX_LAT) { "Unsupported map extent." }
        }

        fun count(minZoom: Int, maxZoom: Int): Long {
            // Zooms are limited to 0..22, which keeps 1 shl zoom within Int.
            require(minZoom in 0..<23 && minZoom <= maxZoom && maxZoom < 23)
            // The whole world over zooms 0..1 gives 1 + 2*2 = 5 tiles; summing as Long keeps large
            // ranges from overflowing.
            return (minZoom..maxZoom).sumOf { zoom ->
                val width = x(east, zoom) - x(west, zoom) + 1L
                val height = y(south, zoom) - y(north, zoom) + 1L
                width * height
            }
        }
    }
}
