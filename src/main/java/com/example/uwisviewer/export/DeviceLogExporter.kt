/*
 * Turns export log items into JSON objects and streams them out as newline-delimited JSON.
 * writeNdjson calls toJson once per item, in list order, and toJson writes only the fields that
 * are set, so each line always has type and tsUtc plus whichever optional values the item carries.
 */
package com.example.uwisviewer.export

import org.json.JSONObject
import java.io.OutputStream
import java.time.Instant
import java.time.format.DateTimeFormatter

/** Writes device-log items as NDJSON: one JSON object per line. */
object DeviceLogExporter {

    /**
     * Only type and tsUtc are required; every other field defaults to null or empty and is then
     * left out of the JSON line rather than written as null.
     */
    data class ExportLogItem(
        val type: Type,
        val tsUtc: Instant,
        val rawType: Int? = null,
        val rawDeviceUnix: Long? = null,
        val hex: String? = null,
        val hexTsUnix: Long? = null,
        val hexTsUtcIso: String? = null,
        val diverId: Int? = null,
        val masterLat: Double? = null,
        val masterLon: Double? = null,
        val depthM: Float? = null,
        val tempC: Float? = null,
        val headingDeg: Float? = null,
        val attributes: Map<String, String> = emptyMap()
    ) {
        enum class Type {
            DiveLogContent, DiverStartTime, DeviceOn, DeviceOff, DiveStarted, DiveEnded,
            BuoyInfo, DivePosition, Other
        }
    }

    fun writeNdjson(items: List<ExportLogItem>, out: OutputStream) {
        // The writer is flushed but never closed, so the caller keeps ownership of out and must
        // close it.
        val writer = out.bufferedWriter(Charsets.UTF_8)
        for (item in items) {
            writer.write(toJson(item).toString())
            writer.write("\n")
        }
        writer.flush()
    }

    fun toJson(item: ExportLogItem): JSONObject {
        val o = JSONObject()
        o.put("type", item.type.name)
        // ISO_INSTANT always writes UTC with a trailing Z and adds fraction digits only when the
        // instant has them.
        o.put("tsUtc", DateTimeFormatter.ISO_INSTANT.format(item.tsUtc))
        item.rawType?.let { o.put("rawType", it) }
        item.rawDeviceUnix?.let { o.put("rawDeviceUnix", it) }
        item.hex?.let { o.put("hex", it) }
        item.hexTsUnix?.let { o.put("hexTsUnix", it) }
        item.hexTsUtcIso?.let { o.put("hexTsUtcIso", it) }
        item.diverId?.let { o.put("diverId", it) }
        // Example: depthM = NaN or headingDeg = Infinity makes putFinite skip that key entirely,
        // and a null value is skipped the same way.
        putFinite(o, "masterLat", item.masterLat)
        putFinite(o, "masterLon", item.masterLon)
        putFinite(o, "depthM", item.depthM)
        putFinite(o, "tempC", item.tempC)
        putFinite(o, "headingDeg", item.headingDeg)
        if (item.attributes.isNotEmpty()) o.put("attributes", JSONObject(item.attributes))
        return o
    }

    // JSON has no NaN or infinity
    private fun putFinite(o: JSONObject, key: String, v: Number?) {
        if (v != null && v.toDouble().isFinite()) o.put(key, v)
    }
}
