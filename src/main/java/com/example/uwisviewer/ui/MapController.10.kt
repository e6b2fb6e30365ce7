package com.example.uwisviewer.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.wire.PacketRouter

class MapController : PacketRouter.DiverPositionListener {

    companion object

    data class StaticMark(
        val id: Int,
        val lon: Double,
        val lat: Double,
        val alias: String?,
        val depthMeters: Double?
    )

    private data class ActiveAlert(
        val alarmId: Int,
        val diverId: Int,
        var color: Int,
        var expiresAtMs: Long,
        var priority: Int
    )

    private val ui = Handler(Looper.getMainLooper())

    private data class UserMarkUi(
        val activity: Activity,
        val onSave: (UserMark) -> Unit,
        val onDelete: (Int) -> Unit
    )

}
