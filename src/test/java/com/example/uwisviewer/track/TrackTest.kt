/*
 * Robolectric tests for diver tracks and track import. Diver fixes go through PacketRouter, are
 * saved as GeoJSON track files and counted in session stats. Some tests run through onMain, which
 * hands them a host whose runFor waits for background work. Import is exercised with GPX tracks
 * and routes, a GPX with only a waypoint, a GeoJSON Feature and a bare GeoJSON geometry.
 */
package com.example.uwisviewer.track

import com.example.uwisviewer.diverInfo
import com.example.uwisviewer.onMain
import com.example.uwisviewer.uwisPacket
import com.example.uwisviewer.wire.PacketRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun acceptedDiverFixesAreRecordedAndAutosaved() = onMain { _, host ->
        PacketRouter.onRawPacket(diverInfo(21, 127.25, 26.2))
        PacketRouter.onRawPacket(diverInfo(21, 127.25, 26.201))
        val dir = File(app.filesDir, "tracks")
        fun saved() = dir.listFiles { f -> f.name.endsWith("_diver21.geojson") }?.firstOrNull()
        // Autosave writes a file named after the diver, so the test waits until one ending in
        // _diver21.geojson exists.
        assertTrue(host.runFor(10_000) { saved() != null })
        val feature = FeatureCollection.fromJson(saved()!!.readText()).features()!!.single()
        val lats = (feature.geometry() as LineString).coordinates().map { it.latitude() }
        // distinct() is used because the saved line may repeat a point; what matters is that both
        // latitudes appear, in order.
        assertEquals(listOf(26.2, 26.201), lats.distinct())
        assertEquals(21, feature.getNumberProperty("diver_id").toInt())
    }

    @Test
    fun sessionStatsCountOnlyValidFixesAndRestartOnReset() {
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.2, conn = 0x03))
        // A fix with conn 0x03 creates no stats entry at all.
        assertNull(DiverSessionStats.snapshot(23))
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.2))
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.5, conn = 0x03))
        // A type-1 packet for diver 23 with both coordinates MIN_VALUE; it adds no distance.
        PacketRouter.onRawPacket(uwisPacket(1, ByteBuffer.allocate(16).putInt(Int.MIN_VALUE).putInt(Int.MIN_VALUE)
            .putShort(0).putShort(0).putShort(0).put(23).put(0x07).array()))
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.201, conn = 0x80))
        // Only the 26.2 and 26.201 fixes count, since the 0x03 fix is ignored and 0x80 is
        // accepted; 0.001° of latitude is about 111 m.
        assertEquals("111 m", DiverSessionStats.snapshot(23)!!.distanceText())
        DiverSessionStats.reset(23)
        // Reset zeroes both the distance and the elapsed time.
        assertEquals("0 m", DiverSessionStats.snapshot(23)!!.distanceText())
        assertEquals("00:00:00", DiverSessionStats.snapshot(23)!!.timeText())
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.211))
        // Distance is taken from the last fix before the reset, 26.201, to 26.211; 0.01° of
        // latitude is about 1.11 km.
        assertEquals("1.11 km", DiverSessionStats.snapshot(23)!!.distanceText())
    }

    @Test
    fun importReadsGpxTracksAndRoutesAndGeoJson() {
        val gpx = """<?xml version="1.0"?>
            <gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
              <metadata><name>File</name></metadata>
              <wpt lat="26.0" lon="127.0"><name>Start</name></wpt>
              <trk><name>Dive A</name>
                <trkseg><trkpt lat="26.1" lon="127.1"><ele>-3</ele></trkpt><trkpt lat="26.2" lon="127.2"/></trkseg>
                <trkseg><trkpt lat="26.3" lon="127.3"/></trkseg>
              </trk>
              <rte><name>Route B</name><rtept lat="26.4" lon="127.4"/><rtept lat="26.5" lon="127.5"/></rte>
            </gpx>"""
        val features = ImportedTracksStore.import(app, gpx)!!.features.features()!!
        // Only the track and the route become features, named by their own name elements; the
        // waypoint and the file metadata name add none.
        assertEquals(listOf("Dive A", "Route B"), features.map { it.getStringProperty("name") })
        assertEquals(listOf(127.1, 26.1, 127.2, 26.2),
            (features[0].geometry() as LineString).coordinates().flatMap { listOf(it.longitude(), it.latitude()) })
        // A GPX with nothing but a waypoint has no line to import, so import returns null.
        assertNull(ImportedTracksStore.import(app, """<gpx><wpt lat="26" lon="127"/></gpx>"""))
        val feature = """{"type":"Feature","properties":{},
            "geometry":{"type":"LineString","coordinates":[[127,26],[127.1,26.1]]}}"""
        assertEquals(1, ImportedTracksStore.import(app, feature)!!.features.features()!!.size)
        // A bare Point geometry is rejected with an exception rather than a null result.
        assertThrows(IllegalArgumentException::class.java) {
            ImportedTracksStore.import(app, """{"type":"Point","coordinates":[127,26]}""")
        }
    }

}
