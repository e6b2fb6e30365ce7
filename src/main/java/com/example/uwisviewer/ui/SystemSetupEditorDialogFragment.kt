/*
 * Shows a dialog for managing buoy setups and dive state, and reports their progress from status
 * broadcasts sent by UwisForegroundService. The buttons call static helpers on that service to
 * request, send, start or end, or they open the three setup editor dialogs. While the dialog is
 * resumed, a receiver turns each "status" string into text in the two labels. On resume the dialog
 * registers that receiver and then sends a status query to the service; on pause it unregisters
 * it.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.R
import com.example.uwisviewer.net.UwisForegroundService

class SystemSetupEditorDialogFragment : DialogFragment() {

    /**
     * Both labels are assigned in onCreateDialog, which runs before onResume registers the
     * receiver, so the receiver never reads them before they are set.
     */
    private lateinit var tvDiveStatus: TextView
    private lateinit var tvLastResult: TextView

    /**
     * The status string is matched against fixed prefixes in order, and the first match returns. A
     * string that matches no prefix leaves both labels unchanged.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Intents without a "status" string extra are ignored.
            val msg = intent?.getStringExtra("status") ?: return

            if (msg.startsWith("DIVE_STATE:")) {
                // For example, "DIVE_STATE: X" becomes "X" after the text following the first
                // colon is trimmed.
                val state = msg.substringAfter(':').trim()
                tvDiveStatus.text = state
                return
            }

            // Show diagnostics only while user is in this screen
            if (msg.startsWith("SETUP_REQUESTING")) {
                tvLastResult.text = "Requesting setups from buoy…"
                return
            }
            if (msg.startsWith("SETUP_REQUEST_APPLIED")) {
                tvLastResult.text = "Setups loaded from buoy."
                return
            }

            if (msg.startsWith("SETUP_SEND_SENT")) {
                tvLastResult.text = "Setups sent, waiting for ACKs…"
                return
            }
            // Unlike most of the other prefixes, this one includes the colon, so a bare
            // "SETUP_SEND_ACK" does not match.
            if (msg.startsWith("SETUP_SEND_ACK:")) {
                tvLastResult.text = "ACKs received, waiting for remaining packets…"
                return
            }
            if (msg.startsWith("SETUP_VERIFYING")) {
                tvLastResult.text = "Reading setups back from buoy…"
                return
            }
            if (msg.startsWith("SETUP_SEND_CONFIRMED")) {
                tvLastResult.text = "Setups confirmed on buoy."
                return
            }
            if (msg.startsWith("SETUP_SEND_OK")) {
                tvLastResult.text = getString(R.string.setup_send_ok)
                return
            }
            if (msg.startsWith("SETUP_REQUEST_FAIL")) {
                // The empty default means a message with no colon yields an empty reason and the
                // plain failure text. "SETUP_REQUEST_FAIL: timeout" yields "Request setups failed:
                // timeout".
                val reason = msg.substringAfter(':', "").trim()
                tvLastResult.text = if (reason.isNotEmpty()) "Request setups failed: $reason" else "Request setups failed."
                return
            }
            if (msg.startsWith("SETUP_SEND_FAIL")) {
                val reason = msg.substringAfter(':', "").trim()
                tvLastResult.text = if (reason.isNotEmpty()) {
                    getString(R.string.setup_send_fail_with_reason, reason)
                } else {
                    getString(R.string.setup_send_fail)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The root is null because AlertDialog supplies the parent through setView.
        val v = layoutInflater.inflate(R.layout.dialog_system_setup_editor, null, false)

        // Close button (X)
        val btnClose = v.findViewById<ImageButton?>(R.id.btnClose)
            ?: throw IllegalStateException("Missing @id/btnClose in dialog_system_setup_editor")
        btnClose.setOnClickListener { dismiss() }

        // These lookups have no null check, unlike btnClose, so the layout must contain both ids.
        tvDiveStatus = v.findViewById(R.id.tvDiveStatus)
        tvLastResult = v.findViewById(R.id.tvLastResult)

        v.findViewById<Button>(R.id.btnRequestSetups).setOnClickListener {
            UwisForegroundService.requestSetup(requireContext())
            Toast.makeText(requireContext(), "Requesting setups…", Toast.LENGTH_SHORT).show()
        }

        v.findViewById<Button>(R.id.btnSendSetups).setOnClickListener {
            // Comparing with true treats a null stored value the same as false, so sending still
            // goes ahead when the dive state is unknown.
            val inDive = UwisForegroundService.getStoredDiveInProgress(requireContext()) == true
            if (inDive) {
                Toast.makeText(requireContext(), "Cannot send setups while dive is in progress.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            UwisForegroundService.sendSetupsToBuoy(requireContext())
            Toast.makeText(requireContext(), "Sending setups…", Toast.LENGTH_SHORT).show()
        }

        v.findViewById<Button>(R.id.btnRequestEndDive).setOnClickListener {
            UwisForegroundService.requestEndDive(requireContext())
            Toast.makeText(requireContext(), "Requesting end dive…", Toast.LENGTH_SHORT).show()
        }

        v.findViewById<Button>(R.id.btnRequestStartDive).setOnClickListener {
            UwisForegroundService.requestStartDive(requireContext())
            Toast.makeText(requireContext(), "Requesting start dive…", Toast.LENGTH_SHORT).show()
        }

        v.findViewById<Button>(R.id.btnEditGeneralSetups).setOnClickListener {
            // Each editor is shown from the parent fragment manager, so it opens as a sibling
            // dialog rather than a child of this one.
            GeneralSetupEditDialogFragment().show(parentFragmentManager, "generalSetupEdit")
        }

        v.findViewById<Button>(R.id.btnEditDiverSetups).setOnClickListener {
            DiverSetupsListDialogFragment().show(parentFragmentManager, "diverSetupsList")
        }

        v.findViewById<Button>(R.id.btnEditMessageSetups).setOnClickListener {
            MessageSetupsDialogFragment().show(parentFragmentManager, "messageSetups")
        }

        return AlertDialog.Builder(requireContext()).setView(v).create()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause. RECEIVER_NOT_EXPORTED
        // keeps other apps from delivering to it.
        ContextCompat.registerReceiver(
            requireContext(),
            statusReceiver,
            IntentFilter("UWIS_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Refresh dive state: query foreground service
        requireContext().startService(Intent(requireContext(), UwisForegroundService::class.java).apply {
            // The query is sent after registration, so any status the service broadcasts in reply
            // reaches the receiver.
            action = "UWIS_QUERY_STATUS"
        })
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // runCatching swallows that.
        runCatching { requireContext().unregisterReceiver(statusReceiver) }
    }
}
