/*
 * Checks three longitude/latitude pairs for the fixed buoys, packs them into a 24-byte big-endian
 * payload and copies them onto a MasterSetupModel; applyTo runs encode first, so bad input throws
 * before any model is built.
 */
package com.example.uwisviewer.wire

import java.nio.ByteBuffer
import java.nio.ByteOrder

object FixedBuoyPositions {
    const val TYPE = 0xD9

    // Coordinates come as three (lon, lat) pairs; Int.MIN_VALUE marks a cleared coordinate.
    fun encode(coordinates: IntArray): ByteArray {
        require(coordinates.size == 6) { "Expected three coordinate pairs" }
        for (i in 0 until 6 step 2) {
            // Both halves of a pair must be cleared or both set, so (Int.MIN_VALUE, 5) fails here.
            require((coordinates[i] == Int.MIN_VALUE) == (coordinates[i + 1] == Int.MIN_VALUE)) {
                "Enter both coordinates or clear both"
            }
            // && binds tighter than ||, so a cleared pair skips the range check.
            require(
                coordinates[i] == Int.MIN_VALUE ||
                    coordinates[i] in -1_800_000_000..1_800_000_000 &&
                    coordinates[i + 1] in -900_000_000..900_000_000
            ) { "Coordinates out of range" }
        }

        // Six four-byte ints fill exactly 24 bytes.
        return ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN).apply {
            coordinates.forEach(::putInt)
        }.array()
    }

    fun applyTo(model: MasterSetupModel, coordinates: IntArray): MasterSetupModel {
        // Only the checks matter here; the encoded bytes are dropped.
        encode(coordinates)
        return model.copy(
            longitudeMaster = coordinates.toNullableCoordinate(0),
            latitudeMaster = coordinates.toNullableCoordinate(1),
            longitudeSlave1 = coordinates.toNullableCoordinate(2),
            latitudeSlave1 = coordinates.toNullableCoordinate(3),
            longitudeSlave2 = coordinates.toNullableCoordinate(4),
            latitudeSlave2 = coordinates.toNullableCoordinate(5),
        ).also { result ->
            result.rawBasePayload = model.rawBasePayload?.copyOf()
        }
    }

    /**
     * Maps the cleared marker back to null.
     */
    private fun IntArray.toNullableCoordinate(index: Int): Int? =
        this[index].takeUnless { it == Int.MIN_VALUE }
}
