package com.example.uwisviewer

// Orders queued alarms: most urgent (lowest priority value) first, then by arrival.
internal object QueuedAlarmOrder : Comparator<MainActivity.QueuedAlarm> {
    override fun compare(a: MainActivity.QueuedAlarm, b: MainActivity.QueuedAlarm): Int {
        val byPriority = compareValues(a.event.priority, b.event.priority)
        return if (byPriority != 0) byPriority else compareValues(a.seq, b.seq)
    }
}
