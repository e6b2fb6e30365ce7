/*
 * Turns a diver id into display text by matching that diver's alert records from the map
 * controller against alarm titles the hosting activity supplies.
 */
package com.example.uwisviewer.ui

import androidx.fragment.app.FragmentActivity

// Builds the comma-separated titles of a diver's unexpired alerts, ordered by priority.
internal class DiverAlarmTitles(private val activity: FragmentActivity, private val controller: MapController) : (Int) -> String {
    override fun invoke(diverId: Int): String {
        val callbacks = activity as? SendAlarmDialogFragment.Callbacks
        // If the activity does not implement the callbacks, no titles are known and every alert
        // falls back to its numeric label.
        val activeAlarms = callbacks?.getActiveAlarms() ?: emptyList<SendAlarmDialogFragment.AlarmUi>()
        val alarmNames = activeAlarms.associateBy { it.id }
        val alerts = controller.alertsByDiver[diverId]?.values ?: emptyList()
        val currentAlerts = alerts.filter { it.expiresAtMs > System.currentTimeMillis() }
        val sortedAlerts = currentAlerts.sortedBy { it.priority }
        // An unknown diver or no unexpired alerts yields an empty string; alerts whose alarm id is
        // not active show as "Alarm #id".
        return sortedAlerts.joinToString(", ") { alarmNames[it.alarmId]?.title ?: "Alarm #${it.alarmId}" }
    }
}
