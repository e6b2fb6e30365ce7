package com.example.uwisviewer.net

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwisviewer.net.ServiceRadio.Companion.diver
import com.example.uwisviewer.ui.SystemSetupEditorDialogFragment
import com.example.uwisviewer.wire.MasterSetupCodec
import com.example.uwisviewer.wire.MasterSetupModel
import com.example.uwisviewer.wire.MessageSetupCodec
import com.example.uwisviewer.wire.SetupStore
import com.example.uwismain.UwisMainStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SystemSetupEditorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The host runs the service's work for the tests, and runFor polls a condition until it holds
     * or the time in milliseconds runs out.
     */
    private val host = ServiceHost(app)
    private val radio = ServiceRadio(app)
    private val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }
    private lateinit var editor: View

    @Before
    fun openEditor() {
        radio.unitOnLoopback()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = SystemSetupEditorDialogFragment()
        fragment.show(activity.supportFragmentManager, "systemSetupEditor")
        // Draining the main looper lets the fragment transaction run, so dialog is non-null on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle()
        editor = fragment.dialog!!.window!!.decorView
        // Sending only makes sense once the service is listening, so every test waits for this log
        // line first.
        assertTrue(host.runFor(10_000) { radio.has("Waiting for UDP packets") })
    }

    @After
    fun tearDown() {
        host.stop()
        unit.close()
    }

    private fun click(id: Int) = editor.findViewById<Button>(id).performClick()
    private fun text(id: Int) = editor.findViewById<TextView>(id).text.toString()

    @Test
    fun sendSetupsUploadsTheStoredSetupsAndConfirmsThem() {
        // The master setup declares two divers, matching the two diver payloads stored below.
        val master = MasterSetupCodec.encode(MasterSetupModel(saltPpt = 30, numDivers = 2))
        val alarm = MessageSetupCodec.defaults.first().let { MessageSetupCodec.encode(it, it) }
        // Diver 1 names diver 2 as buddy and diver 2 names diver 1, so the pair is consistent;
        // there is one alarm and no other setups.
        SetupStore.replaceAllSetups(app, master, listOf(1 to diver(1, "Dai", 2), 2 to diver(2, "Eri", 1)), listOf(1 to alarm), emptyList(), emptyList())
        click(R.id.btnSendSetups)
        assertTrue(host.runFor(20_000) { text(R.id.tvLastResult) == "Setups confirmed on buoy." })
        val held = unit.setup
        assertTrue(held.master.contentEquals(master))
        assertEquals(listOf("Dai", "Eri"), held.divers.map { String(it, 67, 3) })
        assertEquals(1, held.alarms.size)
    }

    @Test
    fun readBackThatDiffersFromWhatWasSentFailsTheSend() {
        // stored as diver 2, but its payload names diver 5: Main holds and reports diver 5
        SetupStore.replaceAllSetups(app, null, listOf(2 to diver(5, "Fay")), emptyList(), emptyList(), emptyList())
        click(R.id.btnSendSetups)
        assertTrue(host.runFor(20_000) { text(R.id.tvLastResult).startsWith("Sending setups failed") })
        // The full message names which kind of setup differed, here the diver setups.
        assertEquals("Sending setups failed: verification failed, diver setups differ", text(R.id.tvLastResult))
    }

    @Test
    fun startAndEndDiveChangeMainsDiveStateAndNoSetupsAreSentDuringADive() {
        // Before any start or end command has been answered, the dialog cannot know the dive
        // state.
        assertTrue(host.runFor(10_000) { text(R.id.tvDiveStatus) == "Unknown" })
        click(R.id.btnRequestStartDive)
        assertTrue(host.runFor(10_000) { text(R.id.tvDiveStatus) == "Dive in progress" })
        assertTrue(unit.diveInProgress)
        click(R.id.btnSendSetups)
        assertEquals("Cannot send setups while dive is in progress.", ShadowToast.getTextOfLatestToast())
        click(R.id.btnRequestEndDive)
        assertTrue(host.runFor(10_000) { text(R.id.tvDiveStatus) == "No dive in progress" })
        assertFalse(unit.diveInProgress)
    }
}
