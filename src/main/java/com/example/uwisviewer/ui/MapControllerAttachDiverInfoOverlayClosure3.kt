package com.example.uwisviewer.ui

import androidx.fragment.app.FragmentActivity
import kotlin.jvm.internal.Lambda

// Builds the comma-separated titles of a diver's unexpired alerts, ordered by priority.
internal class MapControllerAttachDiverInfoOverlayClosure3(private val activity: FragmentActivity, private val controller: MapController) : Lambda<String>(1), Function1<Int, String> {
    override fun invoke(diverId: Int): String {
        val callbacks = activity as? SendAlarmDialogFragment.Callbacks
        val alarmsArray = callbacks?.getActiveAlarms() ?: emptyList<SendAlarmDialogFragment.AlarmUi>()
        val alarmNames = alarmsArray.associateBy { it.id }
        val alerts = controller.alertsByDiver[diverId]?.values ?: emptyList()
        val currentAlerts = alerts.filter { it.expiresAtMs > System.currentTimeMillis() }
        val sortedAlerts = currentAlerts.sortedBy { it.priority }
        return sortedAlerts.joinToString(", ") { alarmNames[it.alarmId]?.title ?: "Alarm #${it.alarmId}" }
    }
}
