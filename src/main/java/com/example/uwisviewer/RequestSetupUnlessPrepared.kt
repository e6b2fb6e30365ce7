package com.example.uwisviewer

import android.util.Log
import com.example.uwisviewer.net.UwisForegroundService

// Starter of a setup read: asks the service for the setups unless Main is already sending them (prepared).
internal class RequestSetupUnlessPrepared(
    private val prepared: Boolean,
    private val activity: MainActivity,
    private val targetIp: String
) : () -> Unit {
    override fun invoke() {
        Log.d("UWIS/SETUP", "setup sync started (prepared=$prepared, ip=$targetIp)")
        if (!prepared) UwisForegroundService.requestSetup(activity, targetIp)
    }
}
