/*
 * Robolectric tests that start MainActivity and feed it input the way the app receives it. Raw
 * packets go through PacketRouter, taps reach the map view as MotionEvents, and buttons and
 * preferences are used directly. Results are read back from the map style's GeoJSON sources and
 * images, from dialogs and from views. Each test builds its own activity with start(), which
 * stores the controller so close() can destroy it afterwards. Any step that posts work to the main
 * looper must be followed by idle(), because Robolectric runs posted work only when that looper is
 * advanced.
 */
package com.example.uwisviewer.mapscreen

import android.Manifest
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.destroyFromAnyState
import com.example.uwisviewer.diverInfo
import com.example.uwisviewer.ui.AlertTheme
import com.example.uwisviewer.uwisPacket
import com.example.uwisviewer.wire.DiverDirectory
import com.example.uwisviewer.wire.MessageSetupCodec
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.SetupStore
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo

/** The map screen's jobs, driven as the app is: packets through PacketRouter, taps on the map, buttons, prefs. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * The shared Robolectric application, so preferences and files written through it stay visible
     * to an activity built after a restart.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the controller of the activity that is currently running. It stays null when a test
     * fails before start(), and the safe call in close() allows for that.
     */
    private var running: ActivityController<MainActivity>? = null

    @Before
    fun grant() {
        // The permissions are granted before every test, ahead of building any activity, so the
        // activity already holds them when it is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    @After
    fun close() {
        // Destroys the last activity whatever lifecycle state it was left in. An activity replaced
        // by restart() has already been destroyed there.
        running?.destroyFromAnyState()
    }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks that fall due. With 0 it
     * runs only the tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): MainActivity {
        // setup() takes the activity through create, start and resume. The 200 ms idle then lets
        // the work posted during startup run before the controller is checked.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        running = c
        idle(200)
        assertNotNull(c.get().controller)
        return c.get()
    }

    private fun restart(): MainActivity {
        // The old activity is shut down in order before a new one is built. The new one sees the
        // same application files and preferences, which lets tests check what survives a restart.
        running!!.pause().stop().destroy()
        return start()
    }

    private fun send(packet: ByteArray) {
        // Packets enter at the same routing entry point as received bytes. The 50 ms idle then
        // lets the map updates that are posted to the main thread happen.
        PacketRouter.onRawPacket(packet)
        idle(50)
    }

    /**
     * Builds a type 2 packet of 27 bytes: six ints for three lon/lat pairs scaled by 1e7 (24.95
     * becomes 249500000), one short and one conn byte. Callers list the positions in M, S1, S2
     * order.
     */
    private fun buoys(vararg lonLat: Double, conn: Int = 0x07) = send(uwisPacket(2, ByteBuffer.allocate(27)
        .apply { lonLat.forEach { putInt((it * 1e7).roundToInt()) } }.putShort(2000).put(conn.toByte()).array()))

    // conn 0x07: acoustic fix, 0x80: surface GPS, otherwise no valid fix
    private fun diver(id: Int, lon: Double, lat: Double, depthCm: Int, conn: Int = 0x07) =
        send(diverInfo(id, lon, lat, depthCm, conn))

    /**
     * The 15-byte payload holds the alarm id in byte 0 and the sender in byte 1, then a recipient
     * bitmask from byte 2. For example, recipient 7 sets bit 6 of byte 2 (0x40), and recipient 9
     * sets bit 0 of byte 3.
     */
    private fun alarmSent(alarmId: Int, sender: Int, recipient: Int) = send(uwisPacket(0x71, ByteArray(15).also {
        it[0] = alarmId.toByte(); it[1] = sender.toByte()
        it[2 + (recipient - 1) / 8] = (1 shl ((recipient - 1) % 8)).toByte()
    }))

    /**
     * Each !! makes a missing style, source or collection fail the test with a
     * NullPointerException instead of returning an empty list.
     */
    private fun features(a: MainActivity, source: String): List<Feature> =
        a.mapObj!!.style!!.getSourceAs<GeoJsonSource>(source)!!.featureCollection!!.features()!!

    /** Touches the map view at the position, held for [holdMs] (a long press when ≥ 1 s). */
    private fun touch(a: MainActivity, lon: Double, lat: Double, holdMs: Long = 50): PointF {
        // Projects the geographic point to view pixels, so the touch lands wherever the current
        // camera shows that point.
        val p = a.mapObj!!.projection.toScreenLocation(LatLng(lat, lon))
        val t = SystemClock.uptimeMillis()
        // DOWN and UP share the same downTime and position. Only the time idled between them
        // decides whether the touch is a tap or a long press.
        a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        idle(holdMs)
        a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0))
        // The 500 ms idle gives the tap handling time to finish and any dialog it opens time to
        // appear.
        idle(500)
        return p
    }

    /**
     * The cast fails if the newest dialog is not an AlertDialog, for example when nothing new was
     * shown.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Walks the view tree depth-first and collects the text of every TextView. EditText and Button
     * are TextViews too, so their text is collected as well.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun drawsBuoysDiversTracksAndLabelsFromReceivedPositions() {
        val a = start()
        // Three buoy positions, which the map names M, S1 and S2 in packet order.
        buoys(24.950, 60.170, 24.960, 60.170, 24.955, 60.175)
        diver(3, 24.951, 60.171, 1234)
        diver(3, 24.952, 60.172, 1500)
        val style = a.mapObj!!.style!!

        val buoys = features(a, "uwis-buoys")
        assertEquals(listOf("uwis-buoy-M", "uwis-buoy-S1", "uwis-buoy-S2"), buoys.map { it.getStringProperty("label_key") })
        buoys.forEach { assertNotNull(style.getImage(it.getStringProperty("label_key"))) }
        // Three buoys produce three links, one for each pair.
        assertEquals(3, features(a, "uwis-buoy-links").size)

        val d = features(a, "uwis-divers").single()
        assertEquals(3, d.getNumberProperty("diver_id").toInt())
        assertEquals(Point.fromLngLat(24.952, 60.172), d.geometry())
        // The second fix replaced the first: 1500 cm is shown as "15.0 m".
        assertEquals("15.0 m", d.getStringProperty("depth_label"))
        assertNotNull(style.getImage(d.getStringProperty("depth_key")))
        assertNotNull(style.getImage("uwis-num-3"))
        // Two accepted fixes for diver 3 give a track with two coordinates.
        assertEquals(2, (features(a, "uwis-diver-tracks").single().geometry() as LineString).coordinates().size)
        assertTrue(a.status.text.toString(), a.status.text.startsWith("Buoys 3 | Divers 1"))
    }

    @Test
    fun fixesWithoutAValidPositionKeepTheLastGoodOneDimmed() {
        val a = start()
        buoys(24.950, 60.170, 24.960, 60.170, 24.955, 60.175)
        // Checked below: with conn 0x01 the M position moves and stays reliable, while S1 keeps
        // its earlier point and is flagged unreliable.
        buoys(24.951, 60.171, 24.961, 60.171, 24.956, 60.176, conn = 0x01)
        val (m, s1) = features(a, "uwis-buoys")
        assertEquals(Point.fromLngLat(24.951, 60.171) to 1, m.geometry() to m.getNumberProperty("reliable").toInt())
        assertEquals(Point.fromLngLat(24.960, 60.170) to 0, s1.geometry() to s1.getNumberProperty("reliable").toInt())

        diver(6, 24.951, 60.171, 900)
        // conn 0x03 is not a valid fix. The position stays at the previous one and is dimmed, but
        // the depth still updates (950 cm gives 9.5 m).
        diver(6, 24.959, 60.179, 950, conn = 0x03)
        val d = features(a, "uwis-divers").single()
        assertEquals(Point.fromLngLat(24.951, 60.171) to 0, d.geometry() to d.getNumberProperty("reliable").toInt())
        assertEquals("9.5 m", d.getStringProperty("depth_label"))
        // Only one valid fix exists, so no track line is drawn.
        assertTrue(features(a, "uwis-diver-tracks").isEmpty())

        diver(6, 24.953, 60.173, 0, conn = 0x80)  // surface GPS: its own icon, the diver stays dimmed
        assertNotNull(a.mapObj!!.style!!.getImage(features(a, "uwis-surface-gps").single().getStringProperty("gps_icon")))
        assertEquals(0, features(a, "uwis-divers").single().getNumberProperty("reliable").toInt())
    }

    @Test
    fun tappingADiverShowsItsDetailsWhichTurnToLastKnownWhenTheFixIsLost() {
        val a = start()
        // The two fixes are 0.0005° of latitude apart, due north. At about 111 km per degree this
        // matches the "Distance: 56 m" and "0° T" shown below.
        diver(22, 24.950, 60.1700, 1000)
        diver(22, 24.950, 60.1705, 1100)
        touch(a, 24.950, 60.1705)
        // The decor view of the open details dialog is kept so that it can be read again after the
        // next packet.
        val details = latestDialog().window!!.decorView
        var body = texts(details).joinToString("\n")
        listOf("· ID 22", "Dive time: 00:00:0", "Distance: 56 m", "Status: Valid at last update", "Latitude: 60.1705000",
            "\nDepth: 11.0 m", "\nMovement direction: 0° T").forEach { assertTrue(body, it in body) }
        // After an invalid fix the same open dialog updates in place. It switches to "last known"
        // wording, and the position and depth stay those of the last valid fix.
        diver(22, 24.950, 60.1705, 1200, conn = 0x03)
        body = texts(details).joinToString("\n")
        listOf("Status: Last known position", "Latitude: 60.1705000", "Last depth: 11.0 m", "Last movement direction: 0° T")
            .forEach { assertTrue(body, it in body) }
    }

    @Test
    fun surfaceGpsTrackBreaksWhileTheDiverIsNotAtTheSurface() {
        val a = start()
        diver(10, 24.950, 60.17, 0, conn = 0x80)
        diver(10, 24.951, 60.17, 0, conn = 0x80)
        // A diver fix below the surface (500 cm) clears the surface GPS marker.
        diver(10, 24.952, 60.17, 500)
        assertTrue(features(a, "uwis-surface-gps").isEmpty())
        diver(10, 24.953, 60.17, 0, conn = 0x80)
        diver(10, 24.954, 60.17, 0, conn = 0x80)
        assertEquals(Point.fromLngLat(24.954, 60.17), features(a, "uwis-surface-gps").single().geometry())
        // The dive splits the surface GPS path into two separate segments rather than one line
        // joined across the gap.
        assertEquals(listOf(listOf(24.950, 24.951), listOf(24.953, 24.954)), features(a, "uwis-surface-gps-tracks")
            .map { f -> (f.geometry() as LineString).coordinates().map { it.longitude() } })
    }

    @Test
    fun userMarksAreAddedEditedAndDeletedByLongPressAndKeptAcrossRestarts() {
        var a = start()
        val file = File(a.filesDir, "user_marks.json")
        // Holding for 1000 ms makes the touch a long press, which opens the mark dialog.
        touch(a, 24.95, 60.17, holdMs = 1000)
        latestDialog().apply {
            findViewById<EditText>(R.id.edtAlias)!!.setText("Reef")
            findViewById<EditText>(R.id.edtDepth)!!.setText("7.5")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        idle(50)
        // The mark is written to user_marks.json as soon as it is saved.
        assertTrue(file.readText().contains("\"alias\":\"Reef\""))

        // A fresh activity has to rebuild the mark from the file, which proves the mark is
        // persisted.
        a = restart()
        val mark = features(a, "uwis-user-marks").single()
        // The depth entered as 7.5 appears in the label key as "7 m".
        assertEquals("markD|Reef|7 m", mark.getStringProperty("label_key"))
        assertNotNull(a.mapObj!!.style!!.getImage("markD|Reef|7 m"))

        // A long press on an existing mark opens the same dialog with its stored fields already
        // filled in.
        touch(a, 24.95, 60.17, holdMs = 1000)
        latestDialog().apply {
            assertEquals("Reef", findViewById<EditText>(R.id.edtAlias)!!.text.toString())
            findViewById<EditText>(R.id.edtAlias)!!.setText("Wreck")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        idle(50)
        assertEquals("markD|Wreck|7 m", features(a, "uwis-user-marks").single().getStringProperty("label_key"))
        assertTrue(file.readText().contains("\"alias\":\"Wreck\""))

        touch(a, 24.95, 60.17, holdMs = 1000)
        // The neutral button deletes the mark. The file is then rewritten as an empty JSON array.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle(50)
        assertTrue(features(a, "uwis-user-marks").isEmpty())
        assertEquals("[]", file.readText())
    }

    @Test
    fun pickingABuoyPositionOnTheMapFillsTheGeneralSetup() {
        val a = start()
        buoys(24.950, 60.170, 24.960, 60.170, 24.955, 60.175)
        // The local helper clicks the button, runs the main looper, then finds the DialogFragment
        // by its tag and returns that fragment's dialog.
        fun open(button: View, tag: String) = button.performClick().let { idle() }
            .let { (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!! }
        val sync = open(a.findViewById(R.id.btnSync), "syncDialog")
        val system = open(sync.findViewById(R.id.btnSystemSetupEditor), "systemSetupEditor")
        val setup = open(system.findViewById(R.id.btnEditGeneralSetups), "generalSetupEdit")
        setup.findViewById<Button>(R.id.btnSupport1PickOnMap).performClick()
        idle(50)
        // Picking S1 shows that buoy's current received position as a separate edit feature marked
        // fixed.
        val editBuoy = features(a, "uwis-edit-buoy").single()
        assertEquals("uwis-edit-buoy-S1-fixed", editBuoy.getStringProperty("label_key"))
        assertEquals(Point.fromLngLat(24.960, 60.170), editBuoy.geometry())

        // The touched screen point is converted back to a LatLng, because the projection round
        // trip need not return exactly 24.970/60.180. The expected text is built from that
        // converted value.
        val picked = a.mapObj!!.projection.fromScreenLocation(touch(a, 24.970, 60.180))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(50)
        // Coordinates are written with six decimals and a dot separator, so the check formats with
        // Locale.US.
        assertEquals("%.6f".format(java.util.Locale.US, picked.latitude), setup.findViewById<EditText>(R.id.etSupport1Lat).text.toString())
        assertEquals("%.6f".format(java.util.Locale.US, picked.longitude), setup.findViewById<EditText>(R.id.etSupport1Lon).text.toString())
        // Confirming the pick brings the general setup back into view and removes the edit buoy
        // from the map.
        assertTrue(setup.isShowing)
        assertTrue(features(a, "uwis-edit-buoy").isEmpty())

        // a second pick, then closing the general setup: the setup dialogs under it come back
        setup.findViewById<Button>(R.id.btnMainPickOnMap).performClick()
        idle(50)
        touch(a, 24.970, 60.180)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(50)
        // As asserted here, the sync and system setup dialogs are hidden after the second pick.
        assertTrue(!sync.isShowing && !system.isShowing)
        setup.dismiss()
        idle()
        // Dismissing the general setup shows the dialogs under it again.
        assertTrue(sync.isShowing && system.isShowing)
    }

    @Test
    fun baseMapFollowsThePreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit() writes synchronously, so the preference is already in place when the activity
        // reads it at start.
        prefs.edit().putBoolean("pref_map_satellite_default", true).commit()
        val a = start()
        val sat = { a.mapObj!!.style!!.getLayer("sat-xyz-lyr")!!.visibility.value }
        assertEquals(Property.VISIBLE, sat())
        // Setting the basemap mode overrides the satellite default, and the satellite layer is
        // hidden once the looper runs.
        prefs.edit().putString("pref_map_basemap_mode", "osm").commit()  // the chosen mode wins over the default
        idle()
        assertEquals(Property.NONE, sat())
    }

    @Test
    fun zoomCentreOnDataClearTracksAndHideControls() {
        val a = start()
        buoys(24.950, 60.170, 24.960, 60.170, 24.955, 60.175)
        diver(4, 24.951, 60.171, 500)
        diver(4, 24.952, 60.172, 500)
        val map = a.mapObj!!
        // The camera is moved far from the data first, so that both zoom-in and centring can be
        // measured.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(0.0, 0.0), 3.0))
        a.findViewById<Button>(R.id.btnZoomIn).performClick()
        assertTrue(map.cameraPosition.zoom > 3.0)
        a.findViewById<Button>(R.id.btnCenterToData).performClick()
        idle()
        val target = map.cameraPosition.target!!
        assertEquals(60.172, target.latitude, 0.01)
        // The expected centre is the middle of the data: longitude (24.950 + 24.960) / 2 = 24.955,
        // and latitude about 60.1725. The 0.01 tolerance allows for fitting the view to the data.
        assertEquals(24.955, target.longitude, 0.01)
        assertTrue(map.cameraPosition.zoom > 10)

        a.findViewById<Button>(R.id.btnClearTracks).performClick()
        idle()
        assertTrue(features(a, "uwis-diver-tracks").isEmpty())
        diver(4, 24.953, 60.173, 500)
        // After clearing, a single new fix is not enough to draw a track again.
        assertTrue(features(a, "uwis-diver-tracks").isEmpty())

        val header = a.findViewById<View>(R.id.headerBar)
        val controls = a.findViewById<View>(R.id.leftControls)
        a.findViewById<ImageButton>(R.id.btnToggleUi).performClick()
        // The 500 ms idle lets the hide animation finish. The header then fades out and moves up,
        // and the controls move down.
        idle(500)
        assertEquals(0f, header.alpha)
        assertTrue(header.translationY < 0 && controls.translationY > 0)
        a.findViewById<ImageButton>(R.id.btnToggleUi).performClick()
        idle(500)
        // A second toggle puts the alpha and translation back to their resting values.
        assertEquals(1f, header.alpha)
        assertEquals(0f, controls.translationY)
    }

    @Test
    fun alarmsShowOneBannerAtATimeByPriorityAndHaloTheirRecipients() {
        // Message 51 is stored with priority 3. The encoded payload is what the banner later reads
        // its alias and description from.
        val air = MessageSetupCodec.newMessage(51).copy(alias = "Air", priority = 3, description = "Low air")
        SetupStore.upsertAlarmPayload(app, 51, MessageSetupCodec.encode(air, null))
        // The directory is cleared so that only diver 8 has an alias and diver 7 is shown by
        // number.
        DiverDirectory.clear()
        DiverDirectory.setAlias(8, "Ben")
        val a = start()
        val banner = a.findViewById<TextView>(R.id.alarmBanner)
        fun shown() = banner.text.toString() to (banner.background as ColorDrawable).color
        fun halos() = features(a, "uwis-divers-alert")
            .associate { it.getNumberProperty("diver_id").toInt() to it.getStringProperty("stroke_color") }
        // Formats a priority's colour as #RRGGBB without alpha, matching the stroke_color strings
        // on the halo features.
        val hex = { p: Int -> "#%06X".format(AlertTheme.colorForPriority(p) and 0xFFFFFF) }
        diver(7, 24.950, 60.170, 800)
        diver(8, 24.952, 60.172, 800)
        // Arrival order is 7, 3, 0. Each later alarm has a lower number, so each one pre-empts the
        // banner.
        alarmSent(8, sender = 7, recipient = 7)  // built-in "I'm OK", priority 7
        alarmSent(51, sender = 8, recipient = 8)  // stored message, priority 3: pre-empts
        alarmSent(1, sender = 7, recipient = 7)  // built-in SOS, priority 0: pre-empts
        assertEquals("SOS · Diver #7: Emergency (SOS)" to AlertTheme.colorForPriority(0), shown())
        assertEquals(Color.WHITE, banner.currentTextColor)
        assertEquals(mapOf(7 to hex(0), 8 to hex(3)), halos())

        banner.performClick()  // the queue goes by priority, not by arrival
        idle(50)
        // Dismissing SOS shows priority 3 before 7, whatever the arrival order. Diver 7's halo
        // falls back to its remaining priority 7 alarm.
        assertEquals("Air · Ben: Low air" to AlertTheme.colorForPriority(3), shown())
        assertEquals(mapOf(7 to hex(7), 8 to hex(3)), halos())
        banner.performClick()
        idle(50)
        assertEquals("OK · Diver #7: I'm OK" to AlertTheme.colorForPriority(7), shown())
        banner.performClick()
        idle(50)
        // With the queue empty, the banner hides and every halo is removed.
        assertEquals(View.GONE, banner.visibility)
        assertTrue(halos().isEmpty())
    }

    @Test
    fun wifiChipTurnsYellowWhenTheUwisNetworkComes() {
        val a = start()
        val chip = { a.findViewById<ImageButton>(R.id.btnWifi).backgroundTintList!!.defaultColor }
        val gray = ContextCompat.getColor(a, R.color.switch_track_gray)
        assertEquals(gray, chip())
        val info = ShadowWifiInfo.newInstance()
        // The SSID is set before the network callback fires, so the app can read the UWIS name
        // when it checks the network.
        shadowOf(info).setSSID("UWIS-system")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // the system calls the network callbacks on its own thread; the chip changes on the main thread only
        thread { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) } }.join()
        // The callback has run on another thread, but the colour changes only after the main
        // looper runs the posted work.
        assertEquals(gray, chip())
        idle()
        assertEquals(ContextCompat.getColor(a, R.color.brand_yellow), chip())
    }
}
