/*
 * Keeps an in-memory list of imported tracks, mirrored by one GeoJSON file per import. init reads
 * the stored files once; import parses new text, writes it as a new file and appends it to the
 * list; all hands out a copy so callers never see the list change. Every public method locks the
 * object, and import calls init itself.
 */
package com.example.uwisviewer.track

import android.content.Context
import android.util.Log
import android.util.Xml
import org.json.JSONObject
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.StringReader

/** Tracks imported from GPX or GeoJSON files, kept as GeoJSON in filesDir/imported_tracks/. */
object ImportedTracksStore {
    private const val TAG = "UWIS/IMPORT"
    private const val DIR = "imported_tracks"

    class ImportedTrack(val features: FeatureCollection)

    private val tracks = ArrayList<ImportedTrack>()
    private var dir: File? = null

    @Synchronized
    fun all(): List<ImportedTrack> = tracks.toList()

    /** Loads the stored tracks once. */
    @Synchronized
    fun init(context: Context) {
        // dir doubles as the loaded flag, so only the first context's filesDir is used.
        if (dir != null) return
        val d = File(context.filesDir, DIR)
        dir = d
        // File names are millisecond timestamps, so sorting by name restores import order; files
        // that fail to parse are logged and skipped.
        d.listFiles { f -> f.name.endsWith(".geojson") }?.sortedBy { it.name }?.forEach { f ->
            runCatching { FeatureCollection.fromJson(f.readText()) }
                .onSuccess { tracks += ImportedTrack(it) }
                .onFailure { Log.w(TAG, "cannot read ${f.name}", it) }
        }
    }

    /**
     * Parses a GPX (text starting with '<') or GeoJSON (FeatureCollection or Feature) document and stores it.
     * Returns null when the document holds no track; throws when it cannot be parsed.
     */
    @Synchronized
    fun import(context: Context, text: String): ImportedTrack? {
        init(context)
        // A leading '<' after whitespace selects GPX; anything else must be a GeoJSON object.
        val fc = if (text.trimStart().startsWith("<")) parseGpx(text) else parseGeoJson(text)
        // A document with no track writes no file and leaves the list unchanged.
        if (fc.features().isNullOrEmpty()) return null
        val d = dir!!
        d.mkdirs()
        // The name is the current time in milliseconds, which init later sorts on.
        File(d, "${System.currentTimeMillis()}.geojson").writeText(fc.toJson())
        return ImportedTrack(fc).also { tracks += it }
    }

    private fun parseGeoJson(text: String): FeatureCollection =
        when (val type = JSONObject(text).optString("type")) {
            "FeatureCollection" -> FeatureCollection.fromJson(text)
            "Feature" -> FeatureCollection.fromFeature(Feature.fromJson(text))
            else -> throw IllegalArgumentException("GeoJSON type '$type' is not a Feature or FeatureCollection")
        }

    // Each <trkseg> and each <rte> becomes a LineString feature, named after its <trk>/<rte>.
    private fun parseGpx(text: String): FeatureCollection {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(text))
        val features = mutableListOf<Feature>()
        var name: String? = null
        // points is null outside a trkseg or rte, so a trkpt that is not inside a segment is
        // ignored.
        var points: MutableList<Point>? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // trk and rte clear name, so neither the previous track's name nor a metadata
                // name, which also sits at depth 3, carries over.
                when (parser.name) {
                    "trk" -> name = null
                    "rte" -> { name = null; points = mutableListOf() }
                    "trkseg" -> points = mutableListOf()
                    "trkpt", "rtept" -> {
                        // A point missing lat or lon, or with a non-numeric value, is dropped.
                        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        if (lat != null && lon != null) points?.add(Point.fromLngLat(lon, lat))
                    }
                    "name" -> if (parser.depth == 3) name = parser.nextText().trim()
                }
            } else if (event == XmlPullParser.END_TAG && (parser.name == "trkseg" || parser.name == "rte")) {
                val line = points
                // Example: a segment with one valid point makes no feature, since a LineString
                // needs at least two points.
                if (line != null && line.size >= 2) {
                    features += Feature.fromGeometry(LineString.fromLngLats(line)).apply {
                        name?.let { addStringProperty("name", it) }
                    }
                }
                // Cleared at every segment or route end, so later points need a new trkseg or rte
                // to be collected.
                points = null
            }
            event = parser.next()
        }
        // An empty list gives an empty collection, which import turns into null.
        return FeatureCollection.fromFeatures(features)
    }
}
