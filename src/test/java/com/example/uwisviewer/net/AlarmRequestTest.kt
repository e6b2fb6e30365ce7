/*
 * Runs the alarm path end to end against a UwisMain unit listening on loopback. Setups are read
 * through the sync dialog first, so the message dialog has messages and divers to offer. A send
 * before authentication is refused with a toast. After UwisForegroundService.authenticate and the
 * AUTH_OK status, the first message is sent. The unit's acknowledgement then shows up both as the
 * SOS banner and as a status recorded by ServiceRadio.
 */
package com.example.uwisviewer.net

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.onMain
import com.example.uwismain.UwisMainStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmRequestTest {
    /**
     * Clicks the button, runs the main looper so the dialog fragment is shown, then returns that
     * fragment's dialog by tag.
     */
    private fun MainActivity.open(button: Int, tag: String) = findViewById<Button>(button).performClick().let {
        shadowOf(Looper.getMainLooper()).idle()
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
    }

    @Test
    fun alarmSentFromTheMessageDialogOnceAuthenticatedReachesMainAndShowsTheBanner() {
        val app = RuntimeEnvironment.getApplication()
        // The radio is registered and the unit address stored before anything starts, so no early
        // status broadcast is missed.
        val radio = ServiceRadio(app).also { it.unitOnLoopback() }
        UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }.use {
            onMain { main, host ->
                val activity = main.get()
                // Setups read in the sync dialog: the message dialog lists their messages and divers
                activity.open(R.id.btnSync, "syncDialog").findViewById<Button>(R.id.btnRequestSetup).performClick()
                // runFor waits up to 10 s for the condition, and the assertion fails if it never
                // becomes true.
                assertTrue(host.runFor(10_000) { radio.has("SETUP_REQUEST_APPLIED") })
                val dialog = activity.open(R.id.btnMessage, "SendAlarmDialog")
                // Sending to all divers makes sure the alarm has recipients.
                dialog.findViewById<CompoundButton>(R.id.swAllDivers).isChecked = true
                val send = dialog.findViewById<Button>(R.id.btnSend)
                send.performClick()
                // Without authentication the send is refused locally with a toast.
                assertEquals("Authentication required to send alarm", ShadowToast.getTextOfLatestToast())

                UwisForegroundService.authenticate(app, ServiceRadio.PASSWORD)
                assertTrue(host.runFor(10_000) { radio.has("AUTH_OK") })
                // The first message in the list is SOS.
                send.performClick()  // the first message: SOS
                val banner = activity.findViewById<TextView>(R.id.alarmBanner)
                assertTrue(host.runFor(10_000) { banner.visibility == View.VISIBLE })
                assertTrue(banner.text.toString(), banner.text.startsWith("SOS · ") && banner.text.endsWith(": Emergency (SOS)"))
                assertTrue(radio.has("Alarm request acknowledged"))
            }
        }
    }
}
