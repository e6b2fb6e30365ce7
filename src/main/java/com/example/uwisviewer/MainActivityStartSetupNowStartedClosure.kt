package com.example.uwisviewer

import android.util.Log

// Starter of a setup read whose request was already sent by the caller of startSetupNow.
internal object MainActivityStartSetupNowStartedClosure : () -> Unit {
    override fun invoke() {
        Log.d("UWIS/SETUP", "startSetupNow: session started")
    }
}
