/*
 * Holds user markers in memory, keyed by id and kept in insertion order, and moves them to and
 * from a JSON file in app storage and to and from CSV text. load and importCsv both clear the map
 * before reading. After a successful read they set the id counter to one past the largest id seen,
 * so ids from newId start above every loaded id. The map is a plain LinkedHashMap that every
 * method uses without locking; only the counter is atomic.
 */
package com.example.uwisviewer.marks

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

object UserMarksStore {
    private const val FILE_JSON = "user_marks.json"

    private val nextId = AtomicInteger(1)
    /**
     * Insertion order is kept, so all, save and exportCsv list marks in the order they were first
     * added; an upsert on an existing id keeps that mark's place.
     */
    private val marks = LinkedHashMap<Int, UserMark>()

    fun all(): List<UserMark> = marks.values.toList()
    fun get(id: Int): UserMark? = marks[id]
    fun upsert(m: UserMark) { marks[m.id] = m }
    fun delete(id: Int) { marks.remove(id) }
    /**
     * Returns the current value and then increments it, e.g. after loading a highest id of 7 the
     * first call gives 8.
     */
    fun newId(): Int = nextId.getAndIncrement()

    fun load(context: Context) {
        // The map is emptied first, so a missing or unparseable file leaves the store empty; in
        // those cases the counter is not reset.
        marks.clear()
        val f = File(context.filesDir, FILE_JSON)
        if (!f.exists()) return
        val arr = runCatching { JSONArray(f.readText()) }.getOrNull() ?: return
        var maxId = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // id, lon and lat are read with getInt and getDouble and must be present, while the
            // other keys are optional.
            val id = o.getInt("id")
            val lon = o.getDouble("lon")
            val lat = o.getDouble("lat")
            // Absent or blank text becomes null, which matches save leaving out null fields.
            val alias = o.optString("alias", "").ifBlank { null }
            val desc = o.optString("desc", "").ifBlank { null }
            // depth stays null only when the key is absent; optDouble gives NaN for a value that
            // is not numeric.
            val depth = if (o.has("depth")) o.optDouble("depth") else null
            val m = UserMark(id, lon, lat, alias, desc, depth)
            marks[m.id] = m
            if (m.id > maxId) maxId = m.id
        }
        // E.g. ids 3 and 9 give a counter of 10; an empty array gives 1.
        nextId.set(maxId + 1)
    }

    fun save(context: Context) {
        val arr = JSONArray()
        marks.values.forEach { m ->
            val o = JSONObject()
            o.put("id", m.id)
            o.put("lon", m.lon)
            o.put("lat", m.lat)
            if (m.alias != null) o.put("alias", m.alias)
            if (m.description != null) o.put("desc", m.description)
            if (m.depthM != null) o.put("depth", m.depthM)
            arr.put(o)
        }
        val f = File(context.filesDir, FILE_JSON)
        // Writes the whole array, replacing the previous file content.
        f.writeText(arr.toString())
    }

    fun exportCsv(): String {
        val sb = StringBuilder()
        // The time column is always written empty.
        sb.append("name,time,lat,lon,depth,description,id,alias\n")
        for (m in marks.values) {
            // No quoting is used, so commas become underscores and newlines become spaces to keep
            // each field in its column and row.
            val alias = (m.alias ?: "").replace(',', '_').replace('\n', ' ')
            val desc = (m.description ?: "").replace(',', '_').replace('\n', ' ')
            val depth = m.depthM?.toString() ?: ""
            // A blank alias falls back to a generated name, e.g. "Marker 5".
            val name = if (alias.isNotBlank()) alias else "Marker ${m.id}"
            sb.append(name)
                .append(',').append("")
                .append(',').append(m.lat)
                .append(',').append(m.lon)
                .append(',').append(depth)
                .append(',').append(desc)
                .append(',').append(m.id)
                .append(',').append(alias)
                .append('\n')
        }
        return sb.toString()
    }

    // CSV解析（id/lat/lon/alias/depth/description を解析しnextId更新）
    fun importCsv(csv: String) {
        // Empty input, or a header without lon and lat columns, leaves the store empty with the
        // counter at 1.
        marks.clear()
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        if (lines.isEmpty()) { nextId.set(1); return }
        val headerLine = lines.first()
        // A header that has commas uses whichever of ',' or ';' appears more often, with ties
        // going to ','; e.g. "lat;lon;depth,m" has two semicolons and one comma, so it picks ';'.
        // A header with no comma always uses ';'.
        val delim = if (headerLine.contains(",")) {
            if (headerLine.count { it == ',' } >= headerLine.count { it == ';' }) ',' else ';'
        } else ';'
        // Headers are trimmed and lowercased, so column matching ignores case.
        val headers = headerLine.split(delim).map { it.trim().lowercase() }
        // Returns the position of the first listed name found, trying names in order, or -1 if
        // none is found.
        fun idx(vararg names: String): Int {
            for (n in names) {
                val i = headers.indexOf(n.lowercase())
                if (i >= 0) return i
            }
            return -1
        }
        val idIdx = idx("id")
        val lonIdx = idx("lon", "lng", "longitude")
        val latIdx = idx("lat", "latitude")
        // "alias" is tried before "name", so text from exportCsv restores the alias column and
        // does not turn generated "Marker N" names into aliases.
        val aliasIdx = idx("alias", "name")
        val depthIdx = idx("depth", "depth_m")
        val descIdx = idx("description", "desc")
        if (lonIdx < 0 || latIdx < 0) { nextId.set(1); return }

        // A missing column, including index -1, reads as blank, so absent optional columns yield
        // null or no depth.
        fun get(cols: List<String>, idx: Int): String =
            if (idx in cols.indices) cols[idx].trim() else ""

        // a row without an id takes one above every given id
        var maxId = lines.drop(1).maxOfOrNull { get(it.split(delim), idIdx).toIntOrNull() ?: 0 } ?: 0
        lines.drop(1).forEach { line ->
            try {
                val cols = line.split(delim)
                // A later row with the same id replaces an earlier one.
                val id = get(cols, idIdx).toIntOrNull() ?: ++maxId
                // Decimal commas become dots, e.g. "12,5" in a ';' file reads as 12.5; a row
                // without a numeric lon or lat is skipped.
                val lon = get(cols, lonIdx).replace(",", ".").toDoubleOrNull() ?: return@forEach
                val lat = get(cols, latIdx).replace(",", ".").toDoubleOrNull() ?: return@forEach
                val alias = get(cols, aliasIdx).ifBlank { null }
                val depth = get(cols, depthIdx).replace(",", ".").toDoubleOrNull()
                val desc = get(cols, descIdx).ifBlank { null }
                marks[id] = UserMark(id, lon, lat, alias, desc, depth)
                if (id > maxId) maxId = id
            } catch (_: Exception) {
            }
        }
        // One above the highest id stored, whether given or generated.
        nextId.set(maxId + 1)
    }
}
