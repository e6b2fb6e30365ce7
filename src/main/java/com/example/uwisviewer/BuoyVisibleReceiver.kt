package com.example.uwisviewer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

// Notes when MapController reports the first visible buoy; the Wi-Fi actions registered with it are ignored.
internal class BuoyVisibleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "UWIS_BUOY_VISIBLE") Log.i("UWIS/MAP", "buoy visible on map")
    }
}
