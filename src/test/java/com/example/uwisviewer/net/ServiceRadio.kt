/*
 * A BroadcastReceiver registered in its init for three service actions. It keeps every UWIS_STATUS
 * text in arrival order, counts UWIS_RX broadcasts and keeps the latest buoy position status and
 * busy flag. Tests poll has() from runFor conditions. unitOnLoopback() must run before the service
 * looks up its unit address. The companion provides the shared password and builds diver setup
 * payloads.
 */
package com.example.uwisviewer.net

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.example.uwisviewer.wire.DiverSetupCodec
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: records what UwisForegroundService broadcasts, and starts it. */
class ServiceRadio(private val app: Application) : BroadcastReceiver() {
    /**
     * The list can be iterated in has() while onReceive appends to it.
     */
    val statuses = CopyOnWriteArrayList<String>()
    @Volatile var buoyStatus = ""
    @Volatile var buoyBusy = false
    @Volatile var datagrams = 0

    init {
        val filter = IntentFilter().apply {
            listOf("UWIS_STATUS", "UWIS_BUOY_POSITIONS_STATUS", "UWIS_RX").forEach(::addAction)
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
        ContextCompat.registerReceiver(app, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onReceive(context: Context?, i: Intent) {
        when (i.action) {
            "UWIS_STATUS" -> statuses += i.getStringExtra("status")
            "UWIS_RX" -> datagrams++
            "UWIS_BUOY_POSITIONS_STATUS" -> {
                // Both buoy fields are overwritten together on each broadcast. A missing status
                // extra becomes an empty string.
                buoyBusy = i.getBooleanExtra("busy", false)
                buoyStatus = i.getStringExtra("status") ?: ""
            }
        }
    }

    /**
     * Matches by prefix against every status seen so far. The list is never cleared, so a status
     * from earlier in the same test also counts.
     */
    fun has(status: String) = statuses.any { it.startsWith(status) }

    fun startService() {
        app.startService(Intent(app, UwisForegroundService::class.java))
    }

    /** Points the app at the UWIS Main on this machine before any packet has come from it. */
    fun unitOnLoopback() {
        // commit() writes synchronously, so the address is stored before the service is started.
        app.getSharedPreferences("uwis", Context.MODE_PRIVATE).edit().putString("buoy_ip", "127.0.0.1").commit()
    }

    companion object {
        const val PASSWORD = "reef"

        /**
         * Builds a 73-byte diver payload with the alias in ISO-8859-1 from offset 67. An alias
         * longer than 6 bytes makes copyInto throw. The id and buddy id are written by
         * DiverSetupCodec.
         */
        fun diver(id: Int, alias: String, buddy: Int = 0) = ByteArray(73).also {
            alias.toByteArray(Charsets.ISO_8859_1).copyInto(it, 67)
            DiverSetupCodec.writeDiverId(it, id)
            DiverSetupCodec.writeDiveBuddyId(it, buddy)
        }
    }
}
