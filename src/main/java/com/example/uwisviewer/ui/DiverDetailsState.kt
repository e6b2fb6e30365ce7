package com.example.uwisviewer.ui

import com.example.uwisviewer.wire.DiverPositionSource

/**
 * Derived state for the selected-diver details panel: the latest fix, heading and recent
 * trail per diver and position source.
 */
internal class DiverDetailsState {
    data class Key(val id: Int, val source: DiverPositionSource)
    data class Fix(val lon: Double, val lat: Double, val depth: Double?, val receivedAt: Long)

    class Entry {
        var fix: Fix? = null
        val history = ArrayDeque<Fix>()
        /**
         * Bearing from the newest historical fix at least 0.3 m away. This remains while the
         * latest valid position repeats and clears when a session that is no longer current
         * receives a new fix.
         */
        var heading: Double? = null
        var current = false
    }

    /**
     * Iteration order follows the first fix seen for each diver and source.
     */
    val entries = LinkedHashMap<Key, Entry>()

    fun update(
        id: Int,
        lon: Double,
        lat: Double,
        depth: Double?,
        source: DiverPositionSource,
        now: Long,
    ) {
        val hasValid = source != DiverPositionSource.INVALID &&
            lon.isFinite() && lat.isFinite() && lon in -180.0..180.0 && lat in -90.0..90.0
        val activeSources = entries.filterKeys { it.id == id }.mapValues { (key, entry) ->
            hasValid && key.source == source
        }
        activeSources.forEach { (key, active) ->
            if (!active) entries[key]?.let { stale ->
                // Other sources of this diver, or all of them on an invalid fix, stop being
                // current and lose their trail.
                stale.current = false
                stale.history.clear()
            }
        }
        // An invalid fix creates no entry and keeps the last fix. Only current flags and trails
        // are dropped.
        if (!hasValid) return
        val entry = entries.getOrPut(Key(id, source)) { Entry() }
        // A session that was no longer current starts a fresh trail.
        if (!entry.current) {
            entry.history.clear()
            entry.heading = null
        }
        // A non-finite depth becomes null and does not reject the position.
        val validDepth = depth?.takeIf { it.isFinite() }
        val fix = Fix(lon, lat, validDepth, now)
        // This is searched before the new fix is appended, so jitter under 0.3 m from every trail
        // point keeps the old heading.
        val previous = entry.history.asReversed().firstOrNull {
            MeasureMath.between(it.lat, it.lon, lat, lon).meters >= 0.3
        }
        previous?.let { entry.heading = MeasureMath.between(it.lat, it.lon, lat, lon).bearing }
        // Only a changed position extends the trail. A repeated one refreshes fix and receivedAt
        // without adding a point.
        if (entry.history.lastOrNull()?.let { it.lon != lon || it.lat != lat } ?: true) {
            entry.history.addLast(fix)
        }
        // Keep at most 500 fixes in the trail.
        while (entry.history.size > 500) entry.history.removeFirst()
        entry.fix = fix
        entry.current = true
    }
}
