/*
 * A broadcast receiver that ignores every intent it gets; its constructor can only be called
 * within the module.
 */
package com.example.uwisviewer.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ServiceBuoyVisibleReceiver internal constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) = Unit
}
