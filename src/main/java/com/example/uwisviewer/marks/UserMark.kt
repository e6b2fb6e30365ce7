package com.example.uwisviewer.marks

/** A mark the user placed on the map (long-press). */
data class UserMark(
    val id: Int,
    val lon: Double,
    val lat: Double,
    val alias: String?,
    val description: String?,
    val depthM: Double?
)
