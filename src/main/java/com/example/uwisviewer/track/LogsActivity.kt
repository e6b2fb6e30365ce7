package com.example.uwisviewer.track

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.example.uwisviewer.R
import com.example.uwisviewer.export.DeviceLogExporter
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.export.PacketRouterExportAdapter
import com.example.uwisviewer.net.UwisForegroundService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/** Device log read and NDJSON export; GPX/GeoJSON track import. */
class LogsActivity : AppCompatActivity() {

    private val exportAdapter = PacketRouterExportAdapter()
    private val io = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private var reading = false
    @Volatile private var recordSeen = false

    // While reading: the collected count, once a second
    private val refresh = object : Runnable {
        override fun run() {
            if (!reading) return
            status.text = if (recordSeen) getString(R.string.status_receiving_fmt, DeviceLogStore.size())
            else getString(R.string.status_requesting)
            handler.postDelayed(this, 1000)
        }
    }

    private val exportDoc =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/x-ndjson")) { uri ->
            if (uri != null) exportTo(uri)
        }
    private val importDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importFrom(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)
        findViewById<ImageButton>(R.id.btnClose)?.setOnClickListener { finish() }
        status = findViewById(R.id.tvLogStatus)
        status.text = getString(R.string.status_log_entries, DeviceLogStore.size())

        findViewById<Button>(R.id.btnStartLogRead).setOnClickListener { startRead() }
        findViewById<Button>(R.id.btnStopLogRead).setOnClickListener { stopRead() }
        findViewById<Button>(R.id.btnExportLogs).setOnClickListener {
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            exportDoc.launch("uwis_device_log_$stamp.ndjson")
        }
        findViewById<Button>(R.id.btnImport).setOnClickListener { importDoc.launch(arrayOf("*/*")) }
    }

    override fun onDestroy() {
        if (reading) exportAdapter.stop()
        reading = false
        handler.removeCallbacks(refresh)
        io.shutdown()
        super.onDestroy()
    }

    /** Collects a fresh log: the adapter fills DeviceLogStore and the service asks UWIS Main for its dive log. */
    private fun startRead() {
        if (reading) return
        reading = true
        recordSeen = false
        DeviceLogStore.clear()
        exportAdapter.setOnAnyRecordCallback { recordSeen = true }
        exportAdapter.start()
        startService(Intent(this, UwisForegroundService::class.java).setAction("UWIS_REQUEST_DIVE_LOG"))
        refresh.run()
    }

    private fun stopRead() {
        if (!reading) return
        reading = false
        exportAdapter.stop()
        handler.removeCallbacks(refresh)
        status.text = getString(R.string.status_stopped_with_count, DeviceLogStore.size())
    }

    private fun exportTo(uri: Uri) {
        status.text = getString(R.string.status_exporting_all)
        io.execute {
            val result = runCatching {
                contentResolver.openOutputStream(uri)?.use { DeviceLogExporter.writeNdjson(DeviceLogStore.all(), it) }
                    ?: throw IllegalStateException("Cannot open $uri")
            }
            runOnUiThread {
                status.text = result.fold(
                    { getString(R.string.status_exported_uri, uri.toString()) },
                    { getString(R.string.status_export_failed, it.message ?: it.javaClass.simpleName) }
                )
            }
        }
    }

    private fun importFrom(uri: Uri) {
        val name = DocumentFile.fromSingleUri(this, uri)?.name ?: uri.toString()
        io.execute {
            val result = runCatching {
                val text = contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                    ?: throw IllegalStateException("Cannot open $name")
                ImportedTracksStore.import(applicationContext, text)
            }
            runOnUiThread {
                val message = when {
                    result.isFailure -> {
                        val e = result.exceptionOrNull()!!
                        getString(R.string.import_err, e.message ?: e.javaClass.simpleName)
                    }
                    result.getOrNull() == null -> getString(R.string.import_empty)
                    else -> {
                        sendBroadcast(Intent("com.example.uwisviewer.ACTION_IMPORTS_UPDATED").setPackage(packageName))
                        getString(R.string.import_ok, name)
                    }
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
