package com.example.uwisviewer.ui

import android.graphics.Color

/** Colours of alarm banners and map alert halos by alarm priority (0 = most urgent … 9). */
object AlertTheme {
    fun colorForPriority(priority: Int): Int = when (priority.coerceIn(0, 9)) {
        0, 1 -> Color.rgb(0xD3, 0x2F, 0x2F) // red
        2, 3 -> Color.rgb(0xF5, 0x7C, 0x00) // orange
        4, 5 -> Color.rgb(0xFF, 0xD2, 0x00) // brand yellow
        else -> Color.rgb(0x42, 0x8B, 0xCA) // blue
    }

    /** True when white text reads better than black on [color]. */
    fun isDark(color: Int): Boolean =
        0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 128
}
