package com.example.uwisviewer

import android.util.Log
import com.example.uwisviewer.net.UwisForegroundService

// Starter of the setup read that startSetupNow begins: asks the UWIS Main at targetIp for its setups.
internal class RequestSetupFromUnit(
    private val activity: MainActivity,
    private val targetIp: String
) : () -> Unit {
    override fun invoke() {
        Log.d("UWIS/SETUP", "startSetupNow: session started (ip=$targetIp)")
        UwisForegroundService.requestSetup(activity, targetIp)
    }
}
