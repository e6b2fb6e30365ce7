package com.example.uwisviewer.maps

import android.net.Uri

/** A user map layer: an MBTiles file or an XYZ tile folder, served as uwis://tile/<id>/{z}/{x}/{y}.png. */
data class CustomMap(
    val id: String,
    val type: Type,
    val name: String,
    val uri: Uri,
    val minZoom: Int,
    val maxZoom: Int,
    val hasCoverage: Boolean,
    val enabled: Boolean,
    /** The MBTiles file or the XYZ folder in app storage. */
    val localPath: String?
) {
    enum class Type { MBTILES, XYZ_DIR }
}
