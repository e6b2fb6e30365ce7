/*
 * Converts a GeoTIFF into an MBTiles SQLite database on the device. It checks the arguments, opens
 * the source and counts the tiles needed for zoom 0 through maxZoom. It then renders each tile
 * into a pixel buffer by sampling the source at every pixel centre, and stores each
 * non-transparent tile as PNG in one transaction. The database is built in a ".partial" file that
 * is renamed to the destination only at the end and deleted on any failure. A thread interrupt
 * cancels the work through CancellationException.
 */
package com.example.uwisviewer.maps

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException

/** Renders a GeoTIFF to offline MBTiles entirely on the device. */
object GeoTiffImporter {
    /**
     * Edge length of every tile in pixels, so each tile buffer holds 256 × 256 = 65,536 ARGB ints.
     */
    private const val cTileSize = 256

    /**
     * progress receives (tiles visited, total tiles) once per tile position, including positions
     * skipped for being fully transparent.
     */
    fun convert(
        source: File,
        destination: File,
        maxZoom: Int,
        progress: (Int, Int) -> Unit,
    ) {
        require(!destination.exists()) { "Output map already exists." }
        require(maxZoom in 0..22) { "Maximum zoom must be between 0 and 22." }
        // Checking before the source is opened lets a cancelled job return without touching any
        // file.
        if (Thread.currentThread().isInterrupted) throw CancellationException()
        GeoTiffSource(source, source.parentFile).use { tiff ->
            val box = tiff.bounds
            // The same count serves as the tile limit below and as the progress denominator.
            val total = box.count(0, maxZoom)
            require(total <= 8_000) {
                "This map needs $total tiles. Choose a lower maximum zoom (limit 8000)."
            }
            // For example, a destination named "reef.mbtiles" is built as "reef.mbtiles.partial"
            // in the same directory.
            val temporary = File(destination.parentFile, "${destination.name}.partial")
            // createNewFile returns false when the file already exists, so the partial file acts
            // as a lock. This check sits before the try, so another import's file is never deleted
            // here.
            require(temporary.createNewFile()) { "An import is already in progress." }
            try {
                SQLiteDatabase.openOrCreateDatabase(temporary, null).use { db ->
                    db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, value TEXT)")
                    db.execSQL(
                        "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, " +
                            "tile_row INTEGER, tile_data BLOB, PRIMARY KEY(zoom_level,tile_column,tile_row))",
                    )
                    // The "tms" scheme matches the row flip applied when each tile row is bound.
                    mapOf(
                        "format" to "png",
                        "scheme" to "tms",
                        "minzoom" to "0",
                        "maxzoom" to maxZoom.toString(),
                        "bounds" to "${box.west},${box.south},${box.east},${box.north}",
                    ).forEach { (key, value) ->
                        db.execSQL("INSERT INTO metadata VALUES (?,?)", arrayOf(key, value))
                    }
                    // One buffer is reused for every tile. Each tile overwrites all 65,536
                    // entries, so it is never cleared.
                    val pixels = IntArray(cTileSize * cTileSize)
                    var inserted = 0
                    var done = 0
                    // If an exception or cancellation skips setTransactionSuccessful,
                    // endTransaction rolls back every inserted tile.
                    db.beginTransaction()
                    try {
                        db.compileStatement("INSERT INTO tiles VALUES (?,?,?,?)").use { statement ->
                            for (zoom in 0..maxZoom) {
                                for (mapX in
                                    TileCoordinates.x(box.west, zoom)..
                                        TileCoordinates.x(box.east, zoom)
                                ) {
                                    for (mapY in
                                        TileCoordinates.y(box.north, zoom)..
                                            TileCoordinates.y(box.south, zoom)
                                    ) {
                                        for (y in 0 until cTileSize) {
                                            // Checking once per pixel row keeps cancellation
                                            // responsive without a check per pixel.
                                            if (Thread.currentThread().isInterrupted) {
                                                throw CancellationException()
                                            }
                                            // Latitude depends only on the row, so it is computed
                                            // once per row. The +0.5 samples the pixel centre:
                                            // zoom 1, mapY 1, y 0 gives global pixel 256.5.
                                            val latitude =
                                                TileCoordinates.latitude(
                                                    mapY * cTileSize.toDouble() + y + 0.5,
                                                    zoom,
                                                )
                                            for (x in 0 until cTileSize) {
                                                val longitude =
                                                    TileCoordinates.longitude(
                                                        mapX * cTileSize.toDouble() + x + 0.5,
                                                        zoom,
                                                    )
                                                pixels[y * cTileSize + x] =
                                                    tiff.argb(longitude, latitude)
                                            }
                                        }
                                        // Tiles without any visible pixel are not stored.
                                        if (pixels.any { it ushr 24 != 0 }) {
                                            val bitmap =
                                                Bitmap.createBitmap(
                                                    pixels,
                                                    cTileSize,
                                                    cTileSize,
                                                    Bitmap.Config.ARGB_8888,
                                                )
                                            val png =
                                                ByteArrayOutputStream().also { stream ->
                                                    try {
                                                        // A failed PNG encode raises IllegalStateException.
                                                        // The finally block frees the bitmap's memory either
                                                        // way.
                                                        check(
                                                            bitmap.compress(
                                                                Bitmap.CompressFormat.PNG,
                                                                100,
                                                                stream,
                                                            ),
                                                        )
                                                    } finally {
                                                        bitmap.recycle()
                                                    }
                                                }
                                            statement.bindLong(1, zoom.toLong())
                                            statement.bindLong(2, mapX.toLong())
                                            // TMS counts rows from the bottom. At zoom 2, mapY 0
                                            // becomes row 3, and mapY 3 becomes row 0.
                                            statement.bindLong(
                                                3,
                                                ((1 shl zoom) - 1 - mapY).toLong(),
                                            )
                                            statement.bindBlob(4, png.toByteArray())
                                            statement.executeInsert()
                                            inserted++
                                        }
                                        // done counts empty tiles too, so the last call reports
                                        // done equal to total.
                                        progress(++done, total.toInt())
                                    }
                                }
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                    // A map with only transparent tiles fails here. The catch block then deletes
                    // the partial file.
                    require(inserted > 0) {
                        "No visible pixels at these zoom levels. Choose a higher maximum zoom."
                    }
                }
                // This is the last cancellation point, so a cancelled import never produces a
                // destination file.
                if (Thread.currentThread().isInterrupted) throw CancellationException()
                check(temporary.renameTo(destination)) { "Could not finish importing the map." }
            } catch (error: Throwable) {
                // Every failure, including cancellation and argument errors, removes the partial
                // file before propagating.
                temporary.delete()
                throw error
            }
            temporary.delete()
        }
    }
}
