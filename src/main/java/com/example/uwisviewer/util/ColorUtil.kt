package com.example.uwisviewer.util

import android.graphics.Color
import kotlin.math.abs

object ColorUtil {
    private val PALETTE = intArrayOf(
        0xFF88CCEE.toInt(), 0xFF44AA99.toInt(), 0xFF117733.toInt(),
        0xFF332288.toInt(), 0xFFDDCC77.toInt(), 0xFFCC6677.toInt(),
        0xFFAA4499.toInt(), 0xFF999933.toInt(), 0xFF882255.toInt()
    )

    /** ARGB of a colour string such as "#RRGGBB", or null when it cannot be parsed. */
    fun parseColorOrNull(s: String?): Int? {
        if (s.isNullOrBlank()) return null
        return try {
            Color.parseColor(s.trim())
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** A stable palette colour (ARGB) for an id. */
    fun colorForDiverId(id: Int): Int = PALETTE[abs(id) % PALETTE.size]

    /** "#RRGGBB" of an ARGB colour. */
    fun toHex(color: Int): String = "#%06X".format(color and 0x00FFFFFF)
}
