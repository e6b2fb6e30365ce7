package com.example.uwisviewer.track

import android.os.SystemClock
import com.example.uwisviewer.ui.MeasureMath
import com.example.uwisviewer.wire.DiverPositionSource
import java.util.Locale

/** Per-diver dive time and distance for the diver details popup, fed from the network thread. */
object DiverSessionStats {

    class Snapshot(val elapsedMs: Long, val distanceM: Double) {
        fun timeText(): String {
            val s = elapsedMs / 1000
            return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        }

        fun distanceText(): String =
            if (distanceM < 1000) String.format(Locale.US, "%.0f m", distanceM)
            else String.format(Locale.US, "%.2f km", distanceM / 1000)
    }

    private class Session(var startedAt: Long, var lon: Double, var lat: Double, var distanceM: Double = 0.0)

    private val sessions = HashMap<Int, Session>()

    @Synchronized
    fun onPosition(id: Int, lon: Double, lat: Double, depthM: Double?, source: DiverPositionSource) {
        if (source == DiverPositionSource.INVALID || !lon.isFinite() || !lat.isFinite()) return
        val s = sessions[id]
        if (s == null) {
            sessions[id] = Session(SystemClock.elapsedRealtime(), lon, lat)
            return
        }
        s.distanceM += MeasureMath.between(s.lat, s.lon, lat, lon).meters
        s.lon = lon
        s.lat = lat
    }

    /** Null until the diver has a valid fix. */
    @Synchronized
    fun snapshot(id: Int): Snapshot? {
        val s = sessions[id] ?: return null
        return Snapshot(SystemClock.elapsedRealtime() - s.startedAt, s.distanceM)
    }

    /** Restarts the diver's timer and distance from now; the last position stays the starting point. */
    @Synchronized
    fun reset(id: Int) {
        val s = sessions[id] ?: return
        s.startedAt = SystemClock.elapsedRealtime()
        s.distanceM = 0.0
    }
}
