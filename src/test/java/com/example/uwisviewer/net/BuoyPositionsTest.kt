/*
 * Tests the Apply button of GeneralSetupEditDialogFragment, hosted in a plain AppCompatActivity,
 * against a UwisMain unit on loopback. The unit's master setup is stored first, which gives the
 * fragment a model to edit. The main buoy coordinates are typed in, Apply is clicked and the
 * confirmation accepted. The test then waits for the buoy status text and the re-enabled button.
 * Finally it checks the scaled integers, both as the unit received them and as SetupStore now
 * holds them.
 */
package com.example.uwisviewer.net

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.ui.GeneralSetupEditDialogFragment
import com.example.uwisviewer.wire.SetupStore
import com.example.uwismain.UwisMainStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BuoyPositionsTest {
    @Test
    fun applyButtonFixesMainsBuoyPositionsAndStoresThem() {
        val app = RuntimeEnvironment.getApplication()
        val host = ServiceHost(app)
        val radio = ServiceRadio(app)
        val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }
        try {
            // Stores the master setup that the unit holds, so the dialog and the unit start from
            // the same setup.
            SetupStore.saveMasterPayload(app, unit.setup.master)
            radio.unitOnLoopback()
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val fragment = GeneralSetupEditDialogFragment()
            fragment.show(activity.supportFragmentManager, "generalSetupEdit")
            shadowOf(Looper.getMainLooper()).idle()
            val view = fragment.dialog!!.window!!.decorView
            // Waits until the service reports that it is listening before it is asked to apply
            // anything.
            assertTrue(host.runFor(10_000) { radio.has("Waiting for UDP packets") })
            view.findViewById<EditText>(R.id.etMainLat).setText("26.2001")
            view.findViewById<EditText>(R.id.etMainLon).setText("127.2502")
            val apply = view.findViewById<Button>(R.id.btnApplyBuoyPositions)
            apply.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val status = view.findViewById<TextView>(R.id.tvBuoyPositionsStatus)
            // Success is shown by the status text together with Apply being enabled again. The
            // button is checked too, so the test waits until the operation has fully finished.
            assertTrue(host.runFor(10_000) { status.text == "Buoy positions applied." && apply.isEnabled })
            // Degrees are scaled by 1e7 and paired as longitude to latitude: 127.2502 gives
            // 1_272_502_000, and 26.2001 gives 262_001_000.
            assertEquals(1_272_502_000 to 262_001_000, unit.buoyPositions()[0])
            val stored = SetupStore.loadMasterModel(app)!!
            // Only the main buoy was entered, so S1's longitude stays null in the stored model.
            assertEquals(listOf(1_272_502_000, 262_001_000, null), listOf(stored.longitudeMaster, stored.latitudeMaster, stored.longitudeSlave1))
        } finally {
            // The host and unit are released even when an assertion fails, so their ports are
            // freed for later tests.
            host.stop()
            unit.close()
        }
    }
}
