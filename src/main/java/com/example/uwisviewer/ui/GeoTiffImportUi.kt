/*
 * Imports a picked GeoTIFF document as an MBTiles custom map. choose checks the file extension and
 * asks for a maximum zoom, and start then copies the document into a cache file and converts it on
 * one background thread. When the work ends, a main-thread post records the map in the store,
 * registers it and broadcasts it as enabled. The worker and main thread share the cancelled flag,
 * which is polled between copy chunks and tile callbacks. After destroy, choose and start return
 * at once, and every result still posted is discarded.
 */
package com.example.uwisviewer.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

import com.example.uwisviewer.maps.CustomMap
import com.example.uwisviewer.maps.CustomMapsStore
import com.example.uwisviewer.maps.CustomTileRegistry
import com.example.uwisviewer.maps.GeoTiffImporter

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class GeoTiffImportUi(
    private val activity: AppCompatActivity,
    private val onImported: () -> Unit
) {
    /**
     * A single worker thread, together with the importing flag, means at most one copy and
     * conversion runs at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var job: Future<*>? = null
    /**
     * Replaced by a fresh false flag at each start, set by the Cancel button or by destroy, and
     * read by the worker and by every main-thread post.
     */
    private var cancelled = AtomicBoolean(false)
    /**
     * Only the most recently shown dialog is kept, so destroy dismisses just that one.
     */
    private var dialog: AlertDialog? = null
    /**
     * True from start until the worker's final main-thread post, and blocks new calls to choose
     * and start during that time.
     */
    private var importing = false
    private var destroyed = false
    private val yellow = Color.rgb(255, 210, 0)

    private fun show(title: String, builder: AlertDialog.Builder): AlertDialog {
        val titleView = TextView(activity).apply {
            text = title
            textSize = 20f
            setTextColor(yellow)
            setPadding(24, 24, 24, 16)
        }
        // Styling follows show() because the window, message view and buttons are looked up on the
        // shown dialog, and the safe calls tolerate any of them being absent.
        return builder.setCustomTitle(titleView).create().also {
            dialog = it
            it.show()
            it.window?.setBackgroundDrawable(ColorDrawable(Color.rgb(8, 30, 42)))
            it.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.WHITE)
            it.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(yellow)
            it.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(yellow)
        }
    }

    fun choose(uri: Uri) {
        if (destroyed || importing) return
        // A missing DocumentFile or display name gives an empty name, which fails the extension
        // check below; the case-insensitive match accepts "Chart.TIFF".
        val name = DocumentFile.fromSingleUri(activity, uri)?.name.orEmpty()
        if (!name.endsWith(".tif", true) && !name.endsWith(".tiff", true)) {
            show(
                "GeoTIFF import",
                AlertDialog.Builder(activity).setMessage("Choose a .tif or .tiff file.").setPositiveButton("OK", null)
            )
            return
        }

        val zoom = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("18")
            setTextColor(Color.WHITE)
            selectAll()
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 0, 24, 0)
            addView(TextView(activity).apply {
                text = "Maximum zoom (0–22). Higher zoom takes more time and storage. " +
                    "Supports 8-bit RGB, greyscale and palette GeoTIFFs up to 64 MB, " +
                    "subject to available memory. Limit: 8000 tiles. Large maps should " +
                    "be converted to MBTiles on a computer."
                setTextColor(Color.WHITE)
            })
            addView(zoom)
        }
        val builder = AlertDialog.Builder(activity)
            .setView(content)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Import", null)
        val configureDialog = show("Add GeoTIFF", builder)
        // Replacing the positive listener after show keeps the dialog open on bad input: "23" or
        // an empty field shows the error, while "12" dismisses and starts the import.
        configureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = zoom.text.toString().toIntOrNull()
            if (value == null || value !in 0..22) {
                zoom.error = "Enter a zoom from 0 to 22"
                return@setOnClickListener
            }
            configureDialog.dismiss()
            start(uri, name, value)
        }
    }

    private fun start(uri: Uri, displayName: String, maxZoom: Int) {
        if (destroyed || importing) return
        importing = true
        cancelled = AtomicBoolean(false)
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            progressTintList = ColorStateList.valueOf(yellow)
        }
        val message = TextView(activity).apply {
            text = "Reading GeoTIFF…"
            setTextColor(Color.WHITE)
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 24)
            addView(message)
            addView(progress)
        }
        val progressDialog = show(
            "Importing GeoTIFF",
            AlertDialog.Builder(activity)
                .setView(content)
                .setCancelable(false)
                .setNegativeButton("Cancel", null)
        )
        // Replacing the Cancel listener keeps the dialog open until the worker settles; the button
        // is disabled so the flag is set only once.
        progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            cancelled.set(true)
            message.text = "Cancelling…"
            progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
        }
        // One id names the temp file and the output file, and becomes the map's id.
        val id = UUID.randomUUID().toString()
        val temp = File(activity.cacheDir, "geotiff-$id.tif")
        val output = File(activity.filesDir, "mbtiles/geotiff-$id.mbtiles")
        job = executor.submit {
            var ok = false
            var failure: String? = null
            try {
                // mkdirs returns false when the folder already exists, so isDirectory lets that
                // case through.
                output.parentFile!!.mkdirs() || output.parentFile!!.isDirectory ||
                    throw IllegalStateException("Cannot create map folder.")
                // A null stream from the resolver falls through to the Elvis branch and is
                // reported as a failure.
                activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                    FileOutputStream(temp).use { outputStream ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
                            val count = inputStream.read(buffer)
                            if (count < 0) break
                            total += count
                            // The size is checked before the chunk is written: exactly 67,108,864
                            // bytes passes, but one byte more throws and that chunk is never
                            // written.
                            if (total > 64L * 1024L * 1024L) {
                                throw IllegalArgumentException(
                                    "GeoTIFF exceeds 64 MB. Convert it to MBTiles on a computer."
                                )
                            }
                            outputStream.write(buffer, 0, count)
                        }
                    }
                } ?: throw IllegalStateException("Cannot open the selected file.")
                // The elapsed-realtime clock counts from boot, so the first callback always posts;
                // later ones post only 150 ms apart, plus the final processed == total call.
                var lastUiUpdateMs = 0L
                GeoTiffImporter.convert(temp, output, maxZoom) { processed, total ->
                    if (cancelled.get()) throw CancellationException()
                    val now = SystemClock.elapsedRealtime()
                    val shouldPost = processed == total || now - lastUiUpdateMs >= 150L
                    if (!shouldPost) return@convert
                    lastUiUpdateMs = now
                    main.post {
                        // Posted updates can run after Cancel or destroy and are then ignored.
                        if (destroyed || cancelled.get()) return@post
                        progress.isIndeterminate = false
                        progress.max = total
                        progress.progress = processed
                        message.text = "Creating map: $processed / $total tiles"
                    }
                }
                // Set only when conversion returns normally, so an exception or cancellation
                // leaves it false.
                ok = true
            } catch (_: CancellationException) {
                // Cancelled; settle below as a cancellation.
                cancelled.set(true)
            } catch (_: OutOfMemoryError) {
                failure = "Not enough memory for this GeoTIFF. Convert it to MBTiles on a computer."
            } catch (e: Exception) {
                failure = e.message ?: "Could not import this GeoTIFF."
            } finally {
                temp.delete()
                // The temp copy is always removed; a partial or cancelled output is removed too.
                if (!ok || cancelled.get()) output.delete()
            }
            // importing is reset here on the main thread, so a new import cannot begin until this
            // import's dialogs and map record are settled.
            main.post {
                importing = false
                job = null
                if (destroyed || cancelled.get()) {
                    // Deleted again because Cancel or destroy can set the flag after the finally
                    // block has already kept a finished output.
                    output.delete()
                    // After destroy, the activity's dialog has already been dismissed by destroy.
                    if (!destroyed) progressDialog.dismiss()
                    return@post
                }
                progressDialog.dismiss()
                if (!ok) {
                    show(
                        "GeoTIFF import failed",
                        AlertDialog.Builder(activity).setMessage(failure).setPositiveButton("OK", null)
                    )
                    return@post
                }
                // "Harbour.v2.tif" becomes "Harbour.v2 (GeoTIFF)"; only the text after the last
                // dot is dropped.
                val name = displayName.substringBeforeLast('.') + " (GeoTIFF)"
                val map = CustomMap(
                    id = id,
                    type = CustomMap.Type.MBTILES,
                    name = name,
                    uri = Uri.fromFile(output),
                    minZoom = 0,
                    maxZoom = maxZoom,
                    hasCoverage = true,
                    enabled = true,
                    localPath = output.absolutePath
                )
                // The new map is appended to the stored list and saved before it is registered, so
                // the store holds it by the time listeners receive the broadcast.
                val maps = CustomMapsStore.load(activity)
                maps += map
                CustomMapsStore.save(activity, maps)
                CustomTileRegistry.registerIfMissing(map)
                // The broadcast is limited to this app's package and carries the new id with
                // enabled set to true.
                activity.sendBroadcast(
                    Intent("com.example.uwisviewer.maps.ACTION_CUSTOM_MAP_TOGGLED")
                        .setPackage(activity.packageName)
                        .putExtra("extra_id", id)
                        .putExtra("extra_enabled", true)
                )
                // onImported runs only on success, after the store, registry and broadcast are
                // updated.
                onImported()
                Toast.makeText(activity, "GeoTIFF imported", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sets the shared flags before interrupting the worker. A worker stopped by the interrupt or
     * the flag posts into the destroyed branch, which deletes any output. One that runs to its end
     * does the same.
     */
    fun destroy() {
        destroyed = true
        cancelled.set(true)
        job?.cancel(true)
        executor.shutdownNow()
        dialog?.dismiss()
        dialog = null
    }
}
