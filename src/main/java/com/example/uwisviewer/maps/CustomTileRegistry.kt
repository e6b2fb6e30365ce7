package com.example.uwisviewer.maps

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.maplibre.android.MapLibre
import org.maplibre.android.ModuleProvider
import org.maplibre.android.http.HttpRequest
import org.maplibre.android.http.HttpResponder
import org.maplibre.android.module.http.HttpRequestImpl
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves uwis://tile/<id>/{z}/{x}/{y}.png from the registered custom maps' MBTiles files or XYZ folders.
 * MapLibre's HTTP requests go through [installCustomProtocol]'s module provider; other URLs go to MapLibre's
 * own HttpRequestImpl.
 */
object CustomTileRegistry {
    private const val TAG = "UWIS/TILES"
    private const val PREFIX = "uwis://tile/"

    /** Tile file name extensions accepted in XYZ folders. */
    val TILE_EXTENSIONS = listOf("png", "jpg", "jpeg", "webp")

    private val backends = ConcurrentHashMap<String, Backend>()

    private val provider = object : ModuleProvider {
        override fun createHttpRequest(): HttpRequest = UwisHttpRequest()
    }

    @Synchronized
    fun installCustomProtocol(context: Context) {
        // The identity check makes repeated calls do nothing once this provider is set.
        if (MapLibre.getModuleProvider() === provider) return
        MapLibre.setModuleProvider(provider)
        Log.i(TAG, "uwis://tile handler installed (${context.packageName})")
    }

    @Synchronized
    fun registerIfMissing(m: CustomMap) {
        if (backends.containsKey(m.id)) return
        // localPath wins; otherwise the URI's path is tried, and a map with neither, or whose file
        // is gone, stays unregistered.
        val path = m.localPath ?: m.uri.path
        if (path == null || !File(path).exists()) {
            Log.w(TAG, "no local data for id=${m.id} path=$path")
            return
        }
        // Opening the database can throw; the failure is logged and the id stays absent, so a
        // later call tries again.
        runCatching {
            when (m.type) {
                CustomMap.Type.MBTILES -> MbtilesBackend(path)
                CustomMap.Type.XYZ_DIR -> XyzDirBackend(File(path))
            }
        }.onSuccess { backends[m.id] = it }
            .onFailure { Log.w(TAG, "cannot open id=${m.id} path=$path", it) }
    }

    /** Drops and closes a map's backend (before its files are deleted). */
    @Synchronized
    fun unregister(id: String) {
        // An unknown id is ignored.
        backends.remove(id)?.close()
    }

    fun dumpRegisteredBackends() {
        Log.d(TAG, "---- ${backends.size} custom tile backends ----")
        backends.forEach { (id, b) -> Log.d(TAG, "$id  $b") }
    }

    /** The tile bytes for a uwis://tile URL, or null when there is no such tile. */
    fun tileFor(url: String): ByteArray? {
        val parts = url.removePrefix(PREFIX).substringBefore('?').split('/')
        if (parts.size != 4) return null
        val z = parts[1].toIntOrNull() ?: return null
        val x = parts[2].toIntOrNull() ?: return null
        val y = parts[3].substringBefore('.').toIntOrNull() ?: return null
        // An unregistered id also yields null, which executeRequest answers with 404.
        return backends[parts[0]]?.tile(z, x, y)
    }

    private interface Backend {
        fun tile(z: Int, x: Int, y: Int): ByteArray?
        fun close()
    }

    private class MbtilesBackend(private val path: String) : Backend {
        private val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

        // MBTiles rows count from the south (TMS) unless the metadata says "xyz".
        private val tms = runCatching {
            // If the metadata table is missing or the query fails, runCatching falls back to TMS
            // rows.
            db.rawQuery("SELECT value FROM metadata WHERE name = 'scheme'", null).use { c ->
                !(c.moveToFirst() && c.getString(0).equals("xyz", ignoreCase = true))
            }
        }.getOrDefault(true)

        override fun tile(z: Int, x: Int, y: Int): ByteArray? {
            // Example: at z 3 there are 8 rows, so XYZ y 5 reads TMS row 8 - 1 - 5 = 2.
            val row = if (tms) (1 shl z) - 1 - y else y
            return db.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                arrayOf(z.toString(), x.toString(), row.toString())
            ).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
        }

        override fun close() = db.close()

        override fun toString() = "MBTILES $path scheme=${if (tms) "tms" else "xyz"}"
    }

    private class XyzDirBackend(private val dir: File) : Backend {
        /**
         * Extensions are tried in TILE_EXTENSIONS order, so 3/2/5.png wins over 3/2/5.jpg when
         * both exist.
         */
        override fun tile(z: Int, x: Int, y: Int): ByteArray? =
            TILE_EXTENSIONS.map { File(dir, "$z/$x/$y.$it") }.firstOrNull { it.isFile }?.readBytes()

        override fun close() {}

        override fun toString() = "XYZ_DIR $dir"
    }

    private class UwisHttpRequest : HttpRequest {
        /**
         * Set only for non-uwis URLs, so cancelRequest reaches HttpRequestImpl only for those;
         * uwis responses are sent before executeRequest returns.
         */
        private var fallback: HttpRequest? = null

        override fun executeRequest(
            responder: HttpResponder,
            nativePtr: Long,
            resourceUrl: String,
            etag: String?,
            modified: String?,
            offlineUsage: Boolean
        ) {
            if (!resourceUrl.startsWith(PREFIX)) {
                val http = HttpRequestImpl()
                fallback = http
                http.executeRequest(responder, nativePtr, resourceUrl, etag, modified, offlineUsage)
                return
            }
            val body = try {
                tileFor(resourceUrl)
            } catch (e: Exception) {
                Log.w(TAG, "tile read failed: $resourceUrl", e)
                // A read error becomes a permanent failure, whereas a tile that simply does not
                // exist gets a 404 response with a null body.
                responder.handleFailure(HttpRequest.PERMANENT_ERROR, e.message)
                return
            }
            responder.onResponse(if (body != null) 200 else 404, null, null, null, null, null, null, body)
        }

        override fun cancelRequest() {
            fallback?.cancelRequest()
        }
    }
}
