package com.example.uwisviewer.track

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.wire.PacketRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** A UWIS packet as UWIS Main sends it (header of PacketRouter, checksum over bytes 4..end). */
internal fun uwisPacket(type: Int, payload: ByteArray): ByteArray {
    val p = ByteBuffer.allocate(16 + payload.size).putInt(0).putInt(1).putInt(0)
        .putShort(payload.size.toShort()).put(0).put(type.toByte()).put(payload).array()
    return p.also { ByteBuffer.wrap(it).putInt(0, (4 until it.size).sumOf { i -> it[i].toInt() and 0xFF }) }
}

/** DIVER_INFO; connection status 0x07 = acoustic fix, 0x80 = surface GPS, others = no valid fix. */
internal fun diverInfo(id: Int, lon: Double, lat: Double, conn: Int = 0x07): ByteArray = uwisPacket(
    1, ByteBuffer.allocate(16).putInt(Math.round(lon * 1e7).toInt()).putInt(Math.round(lat * 1e7).toInt())
        .putShort(500).putShort(90).putShort(0).put(id.toByte()).put(conn.toByte()).array()
)

/** Answers the document picker the activity launched last with the file Uri [uri]. */
internal fun answerPicker(activity: Activity, uri: Uri) {
    // Robolectric's own file descriptors need java.io opened to it; a plain stream stands for the provider's.
    shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(uri.path) }
    val request = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** Runs [block] on a started map screen, then closes it (an earlier test's map screen may still be listening). */
internal fun onMain(block: (ActivityController<MainActivity>, ServiceHost) -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = ServiceHost(app)
    try {
        assertTrue(host.runFor(5_000) { main.get().controller != null && main.get().mapObj?.style != null })
        block(main, host)
    } finally {
        host.stop()
        main.pause().stop().destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun acceptedDiverFixesAreRecordedAndAutosaved() = onMain { _, host ->
        PacketRouter.onRawPacket(diverInfo(21, 127.25, 26.2))
        PacketRouter.onRawPacket(diverInfo(21, 127.25, 26.201))
        val dir = File(app.filesDir, "tracks")
        fun saved() = dir.listFiles { f -> f.name.endsWith("_diver21.geojson") }?.firstOrNull()
        assertTrue(host.runFor(5_000) { saved() != null })
        val feature = FeatureCollection.fromJson(saved()!!.readText()).features()!!.single()
        val lats = (feature.geometry() as LineString).coordinates().map { it.latitude() }
        assertEquals(listOf(26.2, 26.201), lats.distinct())
        assertEquals(21, feature.getNumberProperty("diver_id").toInt())
    }

    @Test
    fun diverDetailsPopupShowsDiveTimeAndDistance() = onMain { main, host ->
        val activity = main.get()
        PacketRouter.onRawPacket(diverInfo(22, 127.25, 26.2))
        PacketRouter.onRawPacket(diverInfo(22, 127.25, 26.201))
        val map = activity.mapObj!!
        assertTrue(host.runFor(3_000) {
            map.style!!.getSourceAs<GeoJsonSource>("uwis-divers")?.featureCollection?.features()?.isNotEmpty() == true
        })
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(26.201, 127.25), 17.0))
        val p = map.projection.toScreenLocation(LatLng(26.201, 127.25))
        val mapView = activity.findViewById<View>(R.id.mapView)
        val t = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x, p.y, 0))
        fun popupText() = ShadowDialog.getShownDialogs().filter { it.isShowing }
            .map { texts(it.window!!.decorView) }.firstOrNull { it.contains("Dive time") }
        assertTrue(host.runFor(3_000) { popupText() != null })
        val text = popupText()!!
        assertTrue(text, text.contains("Distance: 111 m"))
        assertTrue(text, Regex("Dive time: 00:00:0\\d").containsMatchIn(text))
    }

    @Test
    fun sessionStatsCountOnlyValidFixesAndRestartOnReset() {
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.2, conn = 0x03))
        assertNull(DiverSessionStats.snapshot(23))
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.2))
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.5, conn = 0x03))
        PacketRouter.onRawPacket(uwisPacket(1, ByteBuffer.allocate(16).putInt(Int.MIN_VALUE).putInt(Int.MIN_VALUE)
            .putShort(0).putShort(0).putShort(0).put(23).put(0x07).array()))
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.201, conn = 0x80))
        assertEquals("111 m", DiverSessionStats.snapshot(23)!!.distanceText())
        DiverSessionStats.reset(23)
        assertEquals("0 m", DiverSessionStats.snapshot(23)!!.distanceText())
        assertEquals("00:00:00", DiverSessionStats.snapshot(23)!!.timeText())
        PacketRouter.onRawPacket(diverInfo(23, 127.25, 26.211))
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
        assertEquals(listOf("Dive A", "Route B"), features.map { it.getStringProperty("name") })
        assertEquals(listOf(127.1, 26.1, 127.2, 26.2),
            (features[0].geometry() as LineString).coordinates().flatMap { listOf(it.longitude(), it.latitude()) })
        assertNull(ImportedTracksStore.import(app, """<gpx><wpt lat="26" lon="127"/></gpx>"""))
        val feature = """{"type":"Feature","properties":{},
            "geometry":{"type":"LineString","coordinates":[[127,26],[127.1,26.1]]}}"""
        assertEquals(1, ImportedTracksStore.import(app, feature)!!.features.features()!!.size)
        assertThrows(IllegalArgumentException::class.java) {
            ImportedTracksStore.import(app, """{"type":"Point","coordinates":[127,26]}""")
        }
    }

    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString() + "\n"
        is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }
}
