package com.example.uwisviewer.maps

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.MapLibre
import org.maplibre.android.http.HttpResponder
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.RasterLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** Tile URL as the engine asks for it through MapLibre's module provider: (HTTP code, body text). */
internal fun fetchTile(url: String): Pair<Int, String?> {
    // Stays -1 to null unless a callback runs before requestResource returns, because the result
    // is read right after the call with no wait.
    var result: Pair<Int, String?> = -1 to null
    MapLibre.requestResource(url, object : HttpResponder {
        override fun onResponse(
            code: Int, etag: String?, modified: String?, cache: String?, expires: String?,
            retry: String?, reset: String?, body: ByteArray?
        ) {
            // The tile bytes become text so tests can compare them with the strings they stored.
            result = code to body?.decodeToString()
        }

        override fun handleFailure(type: Int, message: String?) {
            // A failure is reported as code -1 with the failure message in place of a body.
            result = -1 to message
        }
    })
    return result
}

/** An MBTiles file; [tiles] are (zoom, column, row as stored, data). */
internal fun writeMbtiles(file: File, scheme: String?, vararg tiles: List<Any>): File {
    // use closes the database, so the file is complete before a caller registers or copies it.
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        // The scheme row is written only when given; a file written with null has no scheme at
        // all.
        if (scheme != null) db.execSQL("INSERT INTO metadata VALUES ('scheme', ?)", arrayOf(scheme))
        for (t in tiles) {
            // Each tile list holds zoom, column, stored row and a String body stored as its bytes;
            // a shorter list or a non-String body throws.
            db.execSQL("INSERT INTO tiles VALUES (?,?,?,?)", arrayOf(t[0], t[1], t[2], (t[3] as String).toByteArray()))
        }
    }
    return file
}

@RunWith(RobolectricTestRunner::class)
class MapLayerRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun newStyle(): Style {
        MapLibre.getInstance(app)
        var style: Style? = null
        // The style loads only when the main looper runs, so style stays null until the idle
        // below.
        MapView(app).getMapAsync { it.setStyle(Style.Builder().fromUri("test://style")) { s -> style = s } }
        shadowOf(Looper.getMainLooper()).idle()
        // Fails here if the style did not finish loading during that idle.
        return style!!
    }

    @Test
    fun normalizeSortsBaseMiddleAndUwisLayersAroundTheAnchors() {
        val style = newStyle()
        val base = Layers.BASEMAPS_ANCHOR_LYR
        val custom = Layers.CUSTOM_ANCHOR_LYR
        // Custom anchor alone at the bottom: the basemap anchor is created above it (inverted)
        style.addLayer(BackgroundLayer(custom))
        // Added on top in this order, so every id starts above the custom anchor, including base
        // layers that must end up below it.
        listOf("uwis-divers-circles", "uwis-import-lyr-0", "background", "custom-lyr-a", "uwis-buoy-links-lyr", "sat-xyz-lyr")
            .forEach { style.addLayer(LineLayer(it, "src")) }
        LayerOrchestrator.normalize(style)
        val ids = { style.layers.map { it.id } }
        assertEquals(
            listOf("background", "sat-xyz-lyr", base, "custom-lyr-a", "uwis-import-lyr-0", custom,
                "uwis-buoy-links-lyr", "uwis-divers-circles"),
            ids()
        )

        // A custom map shown after a track was drawn stays below the track
        LayerOrchestrator.addOrPlaceBelow(style, RasterLayer("custom-lyr-b", "s"), custom)
        LayerOrchestrator.normalize(style)
        assertEquals(listOf(base, "custom-lyr-a", "custom-lyr-b", "uwis-import-lyr-0", custom), ids().subList(2, 7))

        // Adding a layer whose id exists moves it; the UWIS pass puts it back in Layers' order
        LayerOrchestrator.addOrPlaceAbove(style, CircleLayer("uwis-divers-circles", "src"), custom)
        assertEquals(listOf(custom, "uwis-divers-circles", "uwis-buoy-links-lyr"), ids().takeLast(3))
        LayerOrchestrator.normalizeUwisOverlays(style)
        assertEquals(listOf(custom, "uwis-buoy-links-lyr", "uwis-divers-circles"), ids().takeLast(3))
    }

    @Test
    fun tilesComeFromXyzMbtilesAndXyzFoldersOr404() {
        CustomTileRegistry.installCustomProtocol(app)
        // Registers a map under a fresh random UUID and returns that id for use in tile URLs.
        fun register(type: CustomMap.Type, path: File) = UUID.randomUUID().toString().also {
            CustomTileRegistry.registerIfMissing(CustomMap(it, type, it, Uri.fromFile(path), 0, 22, true, true, path.path))
        }
        // MapJobsTest reads a TMS file (no scheme in the metadata); with scheme xyz rows are not flipped
        val xyz = register(CustomMap.Type.MBTILES, writeMbtiles(File(app.filesDir, "xyz.mbtiles"), "xyz", listOf(1, 1, 0, "north")))
        // With scheme xyz, stored row 0 is fetched as row 0; read as TMS it would be row 2¹ − 1 −
        // 0 = 1.
        assertEquals(200 to "north", fetchTile("uwis://tile/$xyz/1/1/0.png"))

        val dir = File(app.filesDir, "xyzdir").apply { File(this, "2/3/1.jpg").apply { parentFile!!.mkdirs() }.writeText("jpg") }
        val folder = register(CustomMap.Type.XYZ_DIR, dir)
        // The folder tile is found by z/x/y even though it is stored as .jpg and requested as
        // .png, and its body comes back unchanged.
        assertEquals(200 to "jpg", fetchTile("uwis://tile/$folder/2/3/1.png"))
        assertEquals(404, fetchTile("uwis://tile/$folder/2/3/2.png").first)
        // An unregistered map id also answers 404 rather than calling the failure callback.
        assertEquals(404, fetchTile("uwis://tile/unknown-map/2/3/1.png").first)
    }
}
