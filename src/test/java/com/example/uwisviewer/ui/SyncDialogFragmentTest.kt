package com.example.uwisviewer.ui

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.uwismain.UwisMainStandIn
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.onMain
import com.example.uwisviewer.wire.DiverDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncDialogFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun withSyncDialog(unit: Boolean, block: (MainActivity, ServiceHost, android.app.Dialog) -> Unit) {
        app.getSharedPreferences("uwis", Context.MODE_PRIVATE).edit().putString("buoy_ip", "127.0.0.1").commit()
        val standIn = if (unit) UwisMainStandIn(password = "reef42").also { it.start() } else null
        try {
            onMain { main, host -> block(main.get(), host, openSync(main.get())) }
        } finally {
            standIn?.close()
        }
    }

    private fun openSync(activity: MainActivity): android.app.Dialog {
        activity.findViewById<Button>(R.id.btnSync).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog is found by its tag; the looper must have drained first, or the fragment has
        // not yet been added.
        return (activity.supportFragmentManager.findFragmentByTag("syncDialog") as DialogFragment).dialog!!
    }

    @Test
    fun authenticatesThroughTheServiceAndRemembersThePassword() = withSyncDialog(unit = true) { activity, host, d ->
        val auth = app.getSharedPreferences("uwis_auth_prefs", Context.MODE_PRIVATE)
        val status = d.findViewById<TextView>(R.id.tvStatus)
        d.findViewById<EditText>(R.id.etPassword).setText("shark")
        d.findViewById<Button>(R.id.btnAuth).performClick()
        assertTrue(host.runFor(10_000) { status.text == "Authentication failed" })
        // The default of true means this passes only if a false value was actually written after
        // the failure.
        assertFalse(auth.getBoolean("auth_success", true))

        d.findViewById<EditText>(R.id.etPassword).setText("reef42")
        // With the box ticked, a successful login stores the password; the reopened dialog below
        // shows it again.
        d.findViewById<CheckBox>(R.id.cbRememberPassword).isChecked = true
        d.findViewById<Button>(R.id.btnAuth).performClick()
        assertTrue(host.runFor(10_000) { status.text == "Authentication OK" })
        assertTrue(auth.getBoolean("auth_success", false))
        d.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("reef42", openSync(activity).findViewById<EditText>(R.id.etPassword).text.toString())
    }

    @Test
    fun requestedSetupsAreLoggedAndNameTheDiversAndPutStaticMarksOnTheMap() = withSyncDialog(unit = true) { activity, host, d ->
        d.findViewById<Button>(R.id.btnRequestSetup).performClick()
        val status = d.findViewById<TextView>(R.id.tvStatus)
        val marks = { activity.mapObj!!.style!!.getSourceAs<GeoJsonSource>("uwis-static-marks")?.featureCollection?.features() }
        // The read counts as done only when the status says so and the static marks source holds
        // two features.
        assertTrue(host.runFor(10_000) { status.text == "Setup read finished" && marks()?.size == 2 })
        assertEquals(listOf("Aki", "Ben", "Chie"), (1..3).map(DiverDirectory::displayName))
        assertEquals("UWIS-D-1002", DiverDirectory.getUnitSerial(2))
        val rv = d.findViewById<RecyclerView>(R.id.rvSyncLog)
        val adapter = rv.adapter!!
        // The log list is never laid out in the test, so each row is built by creating and binding
        // a view holder by hand.
        val log = (0 until adapter.itemCount).map { i ->
            (adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView as TextView).text.toString()
        }
        assertEquals("Setup read started", log.first())
        // The whole log is passed as the assertion message so a failure shows what was logged.
        assertTrue(log.toString(), "Diver 1: Aki (serial UWIS-D-1001)" in log && "Static mark 2: Wreck" in log)
    }

    @Test
    fun reachesTheSystemGeneralDiverAndMessageEditors() = withSyncDialog(unit = false) { activity, _, d ->
        val fm = activity.supportFragmentManager
        d.findViewById<Button>(R.id.btnSystemSetupEditor).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val system = (fm.findFragmentByTag("systemSetupEditor") as DialogFragment).dialog!!
        // Each button of the system editor is mapped to the fragment tag of the dialog it should
        // open.
        mapOf(R.id.btnEditGeneralSetups to "generalSetupEdit", R.id.btnEditDiverSetups to "diverSetupsList",
            R.id.btnEditMessageSetups to "messageSetups").forEach { (button, tag) ->
            system.findViewById<Button>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(tag, (fm.findFragmentByTag(tag) as DialogFragment).dialog!!.isShowing)
        }
    }
}
