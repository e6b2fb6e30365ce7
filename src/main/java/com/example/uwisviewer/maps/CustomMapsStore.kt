/*
 * Persists the custom map list as one JSON array file, rewritten whole on each save and turned
 * back into CustomMap objects on load. Both methods lock on the object, so within the process a
 * load cannot interleave with a save.
 */
package com.example.uwisviewer.maps

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The user's custom maps, kept as JSON in filesDir/custom_maps.json. */
object CustomMapsStore {
    private const val FILE_JSON = "custom_maps.json"

    @Synchronized
    fun load(context: Context): MutableList<CustomMap> {
        val f = File(context.filesDir, FILE_JSON)
        if (!f.exists()) return mutableListOf()
        // A missing file and an unparseable file both yield an empty list, so a corrupt file reads
        // as no maps.
        val arr = runCatching { JSONArray(f.readText()) }.getOrNull() ?: return mutableListOf()
        val maps = mutableListOf<CustomMap>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // An entry whose type is not an enum name is skipped; absent optional keys fall back
            // to an empty name, zoom 0 to 22, no coverage and disabled.
            val type = runCatching { CustomMap.Type.valueOf(o.getString("type")) }.getOrNull() ?: continue
            maps += CustomMap(
                id = o.getString("id"),
                type = type,
                name = o.optString("name"),
                uri = Uri.parse(o.optString("uri")),
                minZoom = o.optInt("minZoom", 0),
                maxZoom = o.optInt("maxZoom", 22),
                hasCoverage = o.optBoolean("hasCoverage", false),
                enabled = o.optBoolean("enabled", false),
                localPath = if (o.has("localPath")) o.getString("localPath") else null
            )
        }
        return maps
    }

    @Synchronized
    fun save(context: Context, maps: List<CustomMap>) {
        val arr = JSONArray()
        maps.forEach { m ->
            val o = JSONObject()
            o.put("id", m.id)
            o.put("type", m.type.name)
            o.put("name", m.name)
            o.put("uri", m.uri.toString())
            o.put("minZoom", m.minZoom)
            o.put("maxZoom", m.maxZoom)
            o.put("hasCoverage", m.hasCoverage)
            o.put("enabled", m.enabled)
            // localPath is written only when set, matching the has() check in load, so a null path
            // survives a round trip.
            if (m.localPath != null) o.put("localPath", m.localPath)
            arr.put(o)
        }
        File(context.filesDir, FILE_JSON).writeText(arr.toString())
    }
}
