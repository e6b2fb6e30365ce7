/*
 * Collects fixes per diver in memory and, with autosave on, writes each changed track to its own
 * file on one background thread. Callers change a track under the object's lock and schedule a
 * save; save turns the track into JSON under the same lock and writes the file outside it, so file
 * I/O does not block logging. init may come after fixes were logged, and then queues saves for the
 * tracks already held.
 */
package com.example.uwisviewer.track

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Records each diver's accepted fixes. With autosave on, each diver's track of this app session is kept in
 * filesDir/tracks/track_<session start>_diver<id>.geojson: a FeatureCollection with one LineString
 * (properties name, diver_id, stroke, coordTimes, depths), the same GeoJSON the track import reads.
 */
object TrackLogger {
    private const val TAG = "UWIS/TRACK"

    private class Fix(val timeMs: Long, val lat: Double, val lon: Double, val depthM: Double?)

    private class Track(var alias: String) {
        var color: Int? = null
        val fixes = ArrayList<Fix>()
    }

    private val tracks = LinkedHashMap<Int, Track>()
    /**
     * Taken in local time when the object is first used, so every file written by one process
     * shares this stamp.
     */
    private val session = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    private val writer = Executors.newSingleThreadExecutor()
    private val pendingSaves = HashSet<Int>()
    private var dir: File? = null
    private var autosave = false

    @Synchronized
    fun init(context: Context, autosave: Boolean) {
        dir = File(context.filesDir, "tracks")
        this.autosave = autosave
        if (autosave) tracks.keys.forEach { scheduleSave(it) }
    }

    @Synchronized
    fun logAcceptedFix(diverId: Int, alias: String, lat: Double, lon: Double, depthM: Double?, timeMs: Long) {
        val track = tracks.getOrPut(diverId) { Track(alias) }
        // A blank alias keeps the name already recorded for the diver.
        if (alias.isNotBlank()) track.alias = alias
        track.fixes += Fix(timeMs, lat, lon, depthM)
        if (autosave) scheduleSave(diverId)
    }

    @Synchronized
    fun setColor(diverId: Int, alias: String, argb: Int) {
        val track = tracks.getOrPut(diverId) { Track(alias) }
        // Setting the same colour again schedules no write.
        if (track.color == argb) return
        track.color = argb
        if (autosave) scheduleSave(diverId)
    }

    // One pending write per diver; it writes the track as it is when it runs.
    private fun scheduleSave(diverId: Int) {
        if (pendingSaves.add(diverId)) writer.execute { save(diverId) }
    }

    private fun save(diverId: Int) {
        val file: File
        val json: String
        synchronized(this) {
            // Cleared before the JSON is built, so a fix logged after this point schedules a fresh
            // save instead of being missed.
            pendingSaves.remove(diverId)
            val track = tracks[diverId] ?: return
            val d = dir ?: return
            // A track with fewer than two fixes gets no file; a later save writes it once a second
            // fix arrives.
            if (track.fixes.size < 2) return
            file = File(d, "track_${session}_diver$diverId.geojson")
            json = toGeoJson(diverId, track).toString()
        }
        try {
            file.parentFile?.mkdirs()
            // The JSON goes to a .tmp file first and is then renamed, so the target file is not
            // left half written when the write fails.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(file)) throw IllegalStateException("rename failed")
        } catch (e: Exception) {
            Log.w(TAG, "saving ${file.name} failed", e)
        }
    }

    private fun toGeoJson(diverId: Int, track: Track): JSONObject {
        val coordinates = JSONArray()
        val times = JSONArray()
        val depths = JSONArray()
        for (f in track.fixes) {
            // GeoJSON coordinates are longitude first, then latitude.
            coordinates.put(JSONArray().put(f.lon).put(f.lat))
            times.put(Instant.ofEpochMilli(f.timeMs).toString())
            // Null or non-finite depths become JSON null, so depths stays index-aligned with
            // coordinates and coordTimes.
            depths.put(f.depthM?.takeIf { it.isFinite() } ?: JSONObject.NULL)
        }
        val properties = JSONObject()
            .put("name", track.alias.ifBlank { "Diver $diverId" })
            .put("diver_id", diverId)
            .put("coordTimes", times)
            .put("depths", depths)
        // Only the low 24 bits are kept: 0xFF3366CC becomes "#3366CC".
        track.color?.let { properties.put("stroke", String.format("#%06X", it and 0xFFFFFF)) }
        val feature = JSONObject()
            .put("type", "Feature")
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates))
            .put("properties", properties)
        return JSONObject().put("type", "FeatureCollection").put("features", JSONArray().put(feature))
    }
}
