/*
 * Drives the real map screen under Robolectric through user-level map jobs and checks what ends up
 * in the MapLibre style: layer bands, measure layers, an imported GPX track, the basemap switch,
 * and custom MBTiles and GeoTIFF maps. Each test starts from a resumed MainActivity built in
 * startMapScreen. A screen opened over it with open is kept in overMap, so closeScreens can tear
 * both down from whatever state the test left them in. Waits go through until, which advances the
 * main looper and real time together. Tile contents are checked with fetchTile and writeMbtiles
 * from MapLayerRulesTest.kt.
 */
package com.example.uwisviewer.maps

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.answerPicker
import com.example.uwisviewer.destroyFromAnyState
import com.example.uwisviewer.track.LogsActivity
import com.example.uwisviewer.ui.MapsSettingsActivity
import mil.nga.tiff.FieldTagType
import mil.nga.tiff.FieldType
import mil.nga.tiff.FileDirectory
import mil.nga.tiff.Rasters
import mil.nga.tiff.TIFFImage
import mil.nga.tiff.TiffWriter
import mil.nga.tiff.util.TiffConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Names a picked document, as a document picker's provider does. */
class TestFilesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not supported: insert gives no Uri, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var mainCtl: ActivityController<MainActivity>
    /**
     * Controller of the one screen opened over the map, kept for teardown; a second open in the
     * same test would replace it.
     */
    private var overMap: ActivityController<out AppCompatActivity>? = null
    private val main get() = mainCtl.get()
    /**
     * Fails with a null-pointer exception if the map or its style has not loaded yet.
     */
    private val style get() = main.mapObj!!.style!!
    /**
     * Recomputed on each read, bottom to top, so it reflects the style after the latest change.
     */
    private val ids get() = style.layers.map { it.id }

    /**
     * Polls [cond] against wall-clock time: each round advances the main looper by 20 ms of its
     * clock, then sleeps 10 ms of real time. After [ms] it returns one last check of cond instead
     * of failing, leaving the assertion to the caller.
     */
    private fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return true
            Thread.sleep(10)
        }
        return cond()
    }

    @Before
    fun startMapScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() brings the screen to resumed, but its controller appears only later; the test
        // fails here if that takes more than 10 s.
        assertTrue(until { main.controller != null })
        // One more full idle runs whatever was posted while the controller was being set up, so
        // each test starts from a settled looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun closeScreens() {
        // The overlay screen is torn down before the map screen; overMap is null when a test
        // opened none.
        overMap?.destroyFromAnyState()
        mainCtl.destroyFromAnyState()
    }

    /** Opens [screen] over the map screen (which stays visible beside it, as in split screen). */
    private fun <T : AppCompatActivity> open(screen: Class<T>): T {
        // Only paused, not stopped, so the map screen stays started while the new screen becomes
        // resumed.
        mainCtl.pause()
        return Robolectric.buildActivity(screen).setup().also { overMap = it }.get()
    }

    private fun pick(activity: Activity, button: Int, uri: Uri) {
        // The click launches the document picker for a result; answerPicker answers the latest
        // such request, so the two must run in this order.
        activity.findViewById<View>(button).performClick()
        answerPicker(activity, uri)
    }

    /**
     * Checks three bands, bottom to top: sat-xyz-lyr below the basemaps anchor, each [middle] id
     * strictly between the basemaps and custom anchors, and above the custom anchor only UWIS
     * overlay ids, in Layers.UWIS_IDS_BOTTOM_TO_TOP order.
     */
    private fun assertBands(vararg middle: String) {
        val base = ids.indexOf(Layers.BASEMAPS_ANCHOR_LYR)
        val custom = ids.indexOf(Layers.CUSTOM_ANCHOR_LYR)
        // indexOf gives -1 for a missing layer, which falls outside these ranges, so a missing
        // anchor or satellite layer fails too. With ids [bg, sat, base, custom-lyr-x, custom],
        // base is 2 and custom is 4, so only index 3 counts as middle.
        assertTrue(ids.indexOf("sat-xyz-lyr") in 0 until base && base < custom)
        middle.forEach { assertTrue(it, ids.indexOf(it) in base + 1 until custom) }
        val above = ids.drop(custom + 1)
        // An unknown layer above the custom anchor, or two UWIS layers swapped, makes the two
        // lists differ.
        assertEquals(Layers.UWIS_IDS_BOTTOM_TO_TOP.filter { it in above }, above)
    }

    @Test
    fun mapScreenStacksItsLayersInLayersOrderAlsoThoseTheMeasureToolAdds() {
        assertTrue(ids.size > 15)
        assertBands()
        // Turns on the measure tool; the next two taps on the map view set points A and B.
        main.findViewById<View>(R.id.btnMeasure).performClick()
        // Sends a down and an up 50 ms apart at one point, then runs the looper for 500 ms of its
        // clock so the tap is handled before the next one.
        fun tap(x: Float, y: Float) {
            val t = SystemClock.uptimeMillis()
            main.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            main.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        tap(40f, 60f)
        tap(200f, 300f)
        assertTrue(main.findViewById<TextView>(R.id.measureResult).text.startsWith("A → B · "))
        listOf("uwis-measure-halo", "uwis-measure-line", "uwis-measure-points", "uwis-measure-labels")
            .forEach { assertTrue(it, it in ids) }
        // The four measure layers were added after the first check, yet must still sit above the
        // custom anchor in Layers' UWIS order.
        assertBands()
    }

    @Test
    fun trackImportedInTheLogsScreenIsDrawnOnTheMap() {
        // A two-point track named Reef whose first point is at lon 24.90, lat 60.10.
        val gpx = File(app.cacheDir, "dive.gpx").apply {
            writeText("""<gpx><trk><name>Reef</name><trkseg><trkpt lat="60.10" lon="24.90"/>
                <trkpt lat="60.11" lon="24.92"/></trkseg></trk></gpx>""")
        }
        pick(open(LogsActivity::class.java), R.id.btnImport, Uri.fromFile(gpx))
        assertTrue(until { ShadowToast.getTextOfLatestToast()?.startsWith("Imported") == true })
        // single() fails when no import layer, or more than one, has a first line starting exactly
        // at the GPX's first point, so a missing or duplicated track layer is caught.
        val track = style.layers.filter { it.id.startsWith("uwis-import-lyr-") }.single { layer ->
            val line = style.getSourceAs<GeoJsonSource>(layer.sourceId!!)!!.featureCollection!!.features()!![0].geometry()
            (line as LineString).coordinates()[0].let { it.longitude() == 24.90 && it.latitude() == 60.10 }
        }
        // Despite its uwis- prefix, an imported track belongs in the middle band below the custom
        // anchor, not among the UWIS overlays.
        assertBands(track.id)
    }

    @Test
    fun baseMapChosenInSettingsIsShownOnTheMap() {
        val settings = open(MapsSettingsActivity::class.java)
        mainCtl.stop() // covered by the settings screen: only the preview broadcast reaches the map
        // A lambda, so each assertion reads the layer's current visibility.
        val sat = { style.getLayerAs<RasterLayer>("sat-xyz-lyr")!!.visibility.value }
        assertEquals(Property.NONE, sat())
        settings.findViewById<RadioButton>(R.id.rbSat).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_map_basemap_mode", null))
        assertEquals(Property.VISIBLE, sat())
        // Switching back to OSM must hide the satellite layer again.
        settings.findViewById<RadioButton>(R.id.rbOsm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Property.NONE, sat())
    }

    @Test
    fun customMapIsAddedToggledFadedAndRemoved() {
        val settings = open(MapsSettingsActivity::class.java)
        val store = { CustomMapsStore.load(app) }
        // A file that is no MBTiles database is refused and its copy dropped
        pick(settings, R.id.btnAddMbtiles, Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("no tiles") }))
        assertTrue(until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.err_not_mbtiles) })
        // list() is null when the mbtiles folder was never made; isNullOrEmpty accepts that as
        // well as an empty folder.
        assertTrue(store().isEmpty() && File(app.filesDir, "mbtiles").list().isNullOrEmpty())

        // No scheme row, and two tiles: zoom 3, column 4, stored row 5 with body "z3"; zoom 5,
        // column 17, row 10 with body "z5".
        val file = writeMbtiles(File(app.cacheDir, "sea.mbtiles"), null, listOf(3, 4, 5, "z3"), listOf(5, 17, 10, "z5"))
        pick(settings, R.id.btnAddMbtiles, Uri.fromFile(file))
        // Waits for both the stored map and its row in the list, since the row's children are read
        // below.
        assertTrue(until { store().isNotEmpty() && settings.findViewById<LinearLayout>(R.id.listContainer).getChildAt(0) is LinearLayout })
        val m = store().single()
        val layerId = "custom-lyr-${m.id}"
        assertTrue(until { style.getLayer(layerId) != null })
        assertBands(layerId)
        val tiles = style.getSourceAs<RasterSource>("custom-src-${m.id}")!!.tileSet
        assertEquals(listOf("uwis://tile/${m.id}/{z}/{x}/{y}.png", 3f, 5f), listOf(tiles.tiles.single(), tiles.minZoom, tiles.maxZoom))
        // Stored rows are TMS here, so XYZ row 2 at zoom 3 reads stored row 2³ − 1 − 2 = 5, the
        // "z3" tile.
        assertEquals(200 to "z3", fetchTile("uwis://tile/${m.id}/3/4/2.png"))

        // Row children by position: 0 is the enable switch, 2 a group whose child 1 is the opacity
        // bar, 3 the remove button.
        val row = settings.findViewById<LinearLayout>(R.id.listContainer).getChildAt(0) as LinearLayout
        val enabled = row.getChildAt(0) as SwitchCompat
        // Switching off removes the layer from the style rather than hiding it, and saves enabled
        // = false.
        enabled.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(style.getLayer(layerId))
        assertFalse(store().single().enabled)
        enabled.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Property.VISIBLE, style.getLayer(layerId)!!.visibility.value)

        val seek = ((row.getChildAt(2) as ViewGroup).getChildAt(1)) as SeekBar
        // Calls the bar's listener directly as a user change to 40, which must show on the map as
        // opacity 0.4.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 40, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.4f, style.getLayerAs<RasterLayer>(layerId)!!.rasterOpacity.value, 1e-6f)
        // Resuming the map screen must keep the opacity set while it was paused.
        mainCtl.resume()
        assertEquals(0.4f, style.getLayerAs<RasterLayer>(layerId)!!.rasterOpacity.value, 1e-6f)

        (row.getChildAt(3) as Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Removal drops the layer and its source, deletes the stored entry and the copied file,
        // and the tile URL then answers 404.
        assertTrue(style.getLayer(layerId) == null && style.getSource("custom-src-${m.id}") == null)
        assertTrue(store().isEmpty() && !File(m.localPath!!).exists())
        assertEquals(404, fetchTile("uwis://tile/${m.id}/3/4/2.png").first)
    }

    @Test
    fun geoTiffIsImportedAsAMapAndShown() {
        val tif = File(app.cacheDir, "chart.tif").also { writeGeoTiff(it) }
        val uri = Uri.parse("content://com.example.uwisviewer.testfiles/chart.tif")
        // Registers the provider at the Uri's authority so the name query returns "chart.tif"; the
        // stream supplier serves the file's bytes for the same Uri.
        Robolectric.setupContentProvider(TestFilesProvider::class.java, uri.authority)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { tif.inputStream() }
        val settings = open(MapsSettingsActivity::class.java)
        // Depth-first search of a view tree for its first EditText, used to reach the max-zoom
        // field of the import dialog.
        fun View.edit(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).edit() } }
        fun importAt(maxZoom: String) {
            pick(settings, R.id.btnAddGeoTiff, uri)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.window!!.decorView.edit()!!.setText(maxZoom)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Over the 8000-tile limit: refused with the reason, nothing stored or left behind
        importAt("18")
        // The refusal is a new dialog whose message begins "This map needs"; at zoom 18, the
        // image's 16° of longitude alone spans about 11,650 tile columns (2^18 × 16 / 360).
        assertTrue(until {
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)
                ?.text?.startsWith("This map needs") == true
        })
        assertTrue(CustomMapsStore.load(app).isEmpty() && File(app.filesDir, "mbtiles").list().isNullOrEmpty())

        importAt("2")
        // Waits longer than the default 10 s for the imported map to be stored.
        assertTrue(until(30_000) { CustomMapsStore.load(app).isNotEmpty() })
        val m = CustomMapsStore.load(app).single()
        assertEquals("chart (GeoTIFF)" to 2, m.name to m.maxZoom)
        assertTrue(until { style.getLayer("custom-lyr-${m.id}") != null })
        // Exactly one row: the refused zoom-18 attempt left none behind.
        assertEquals(1, settings.findViewById<LinearLayout>(R.id.listContainer).childCount)
        // The 16° × 16° image at lon 20..36, lat 70..54 lies in zoom-2 tiles x=2, y=0..1 (TMS rows 3..2)
        assertEquals(200, fetchTile("uwis://tile/${m.id}/2/2/0.png").first)
        assertEquals(200, fetchTile("uwis://tile/${m.id}/2/2/1.png").first)
        // XYZ row 3 at zoom 2 lies south of about −66.5°, outside the image, so no tile exists
        // there.
        assertEquals(404, fetchTile("uwis://tile/${m.id}/2/2/3.png").first)
    }

    private fun writeGeoTiff(file: File) {
        // 16 × 16 pixels, three 8-bit samples each, filled below with one solid colour.
        val rasters = Rasters(16, 16, 3, FieldType.BYTE)
        for (x in 0 until 16) for (y in 0 until 16) {
            rasters.setPixelSample(0, x, y, 200); rasters.setPixelSample(1, x, y, 60); rasters.setPixelSample(2, x, y, 40)
        }
        val dir = FileDirectory().apply {
            setImageWidth(16); setImageHeight(16); setBitsPerSample(listOf(8, 8, 8)); setSamplesPerPixel(3)
            setCompression(TiffConstants.COMPRESSION_NO)
            setPhotometricInterpretation(TiffConstants.PHOTOMETRIC_INTERPRETATION_RGB)
            setPlanarConfiguration(TiffConstants.PLANAR_CONFIGURATION_CHUNKY)
            setRowsPerStrip(rasters.calculateRowsPerStrip(TiffConstants.PLANAR_CONFIGURATION_CHUNKY))
            setSampleFormat(TiffConstants.SAMPLE_FORMAT_UNSIGNED_INT)
            // Geographic WGS 84 (EPSG:4326), 1° pixels, top-left corner at 20° E 70° N
            setUnsignedIntegerListEntryValue(FieldTagType.GeoKeyDirectory, listOf(1, 1, 0, 2, 1024, 0, 1, 2, 2048, 0, 1, 4326))
            setModelPixelScale(listOf(1.0, 1.0, 0.0))
            // Ties raster point (0, 0) to 20° E, 70° N; at 1° per pixel, the 16 columns reach 36°
            // E and the 16 rows, going down, reach 54° N.
            setModelTiepoint(listOf(0.0, 0.0, 0.0, 20.0, 70.0, 0.0))
            // The pixel data TiffWriter writes for this directory.
            writeRasters = rasters
        }
        TiffWriter.writeTiff(file, TIFFImage(dir))
    }
}
