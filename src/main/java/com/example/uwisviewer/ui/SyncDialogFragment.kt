package com.example.uwisviewer.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.SetupStarter
import com.example.uwisviewer.databinding.DialogSyncBinding
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.wire.PacketRouter

/**
 * Dialog for authenticating to UWIS Main and requesting the setup, with a log of the setup packets
 * as they arrive.
 */
class SyncDialogFragment : DialogFragment() {

    private lateinit var binding: DialogSyncBinding
    private val logLines = mutableListOf<String>()
    private val logAdapter = LogAdapter(logLines)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Read on each use through requireContext(), so only valid while the fragment is attached.
     */
    private val authPrefs
        get() = requireContext().getSharedPreferences("uwis_auth_prefs", Context.MODE_PRIVATE)

    // PacketRouter calls listeners on the receiving thread; log lines are added on the main thread.
    private fun log(resId: Int, vararg args: Any) {
        mainHandler.post {
            // A post can run after the fragment is detached; getString would then throw, so the
            // line is dropped.
            if (!isAdded) return@post
            logLines.add(getString(resId, *args))
            // Called after add, so lastIndex is the new row; every change to logLines needs a
            // matching notify on the main thread.
            logAdapter.notifyItemInserted(logLines.lastIndex)
        }
    }

    /**
     * Registered only between onStart and onStop, so packets arriving while the dialog is stopped
     * are not logged.
     */
    private val setupListener = object : PacketRouter.Listener {
        override fun onStartSetup() {
            log(R.string.sync_started)
        }

        override fun onMasterSetup(info: PacketRouter.MasterSetup) {
            log(R.string.sync_received_generic, "master setup, ${info.diverCount} divers")
        }

        override fun onDiverSetup(info: PacketRouter.DiverSetup) {
            log(R.string.sync_received_diver, info.diverId, info.alias ?: "", info.unitSerial ?: "")
        }

        override fun onStaticMarkSetup(info: PacketRouter.StaticMarkSetup) {
            log(R.string.sync_received_static, info.id, info.alias ?: "")
        }

        override fun onDynamicMarkSetup(info: PacketRouter.DynamicMarkSetup) {
            log(R.string.sync_received_dynamic, info.id, info.alias ?: "")
        }

        override fun onAlarmSetup(info: PacketRouter.AlarmSetup) {
            // Shows the alias, else the description, else an empty string.
            log(R.string.sync_received_alarm, info.alarmId, info.alias ?: info.description ?: "")
        }

        override fun onFinishSetup() {
            log(R.string.sync_finished_ok)
        }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without a "status" extra are ignored.
            val msg = intent?.getStringExtra("status") ?: return
            when {
                // Matched by prefix, so text after the code is allowed; statuses matching no
                // branch leave the view unchanged.
                msg.startsWith("AUTH_OK") -> binding.tvStatus.setText(R.string.auth_ok)
                msg.startsWith("AUTH_FAILED") || msg.startsWith("AuthRequest failed") ->
                    binding.tvStatus.setText(R.string.auth_failed)
                msg.startsWith("SETUP_REQUEST_APPLIED") -> binding.tvStatus.setText(R.string.sync_finished_ok)
                msg.startsWith("SETUP_REQUEST_FAIL") -> {
                    // "SETUP_REQUEST_FAIL: timeout" gives "timeout"; with no ':' the reason is
                    // empty.
                    val reason = msg.substringAfter(':', "").trim()
                    binding.tvStatus.text = getString(R.string.sync_finished_fail, reason)
                    log(R.string.sync_finished_fail, reason)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogSyncBinding.inflate(layoutInflater)

        binding.root.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        // A saved password is filled in only when remember was checked the last time
        // authentication was started.
        val remember = authPrefs.getBoolean(KEY_REMEMBER, false)
        binding.cbRememberPassword.isChecked = remember
        if (remember) binding.etPassword.setText(authPrefs.getString(KEY_PASSWORD, ""))

        binding.btnAuth.setOnClickListener {
            val password = binding.etPassword.text.toString()
            // An empty password is not sent and leaves the stored preferences unchanged.
            if (password.isEmpty()) {
                binding.etPassword.error = getString(R.string.give_password)
                return@setOnClickListener
            }
            val keep = binding.cbRememberPassword.isChecked
            // Written before authenticating, so unchecking removes the stored password even if
            // authentication then fails.
            authPrefs.edit {
                putBoolean(KEY_REMEMBER, keep)
                if (keep) putString(KEY_PASSWORD, password) else remove(KEY_PASSWORD)
            }
            binding.tvStatus.setText(R.string.authenticating)
            UwisForegroundService.authenticate(requireContext(), password)
        }

        binding.btnRequestSetup.setOnClickListener {
            // Empty when no buoy address was stored; it is passed on unchanged.
            val ip = requireContext().getSharedPreferences("uwis", Context.MODE_PRIVATE)
                .getString("buoy_ip", "") ?: ""
            // The size is taken before clear() so the removal notice covers every old row.
            val count = logLines.size
            logLines.clear()
            logAdapter.notifyItemRangeRemoved(0, count)
            // The activity collects the setup read and has the service send the request to UWIS Main.
            (activity as? SetupStarter)?.startSetupNow(ip)
            binding.tvStatus.setText(R.string.sending_request_setup)
        }

        binding.btnSystemSetupEditor.setOnClickListener {
            SystemSetupEditorDialogFragment().show(parentFragmentManager, "systemSetupEditor")
        }

        binding.rvSyncLog.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSyncLog.adapter = logAdapter

        // No dialog buttons; the dialog is closed with btnClose.
        return AlertDialog.Builder(requireContext()).setView(binding.root).create()
    }

    override fun onStart() {
        super.onStart()
        // Runs after onCreateDialog, so binding is set when the receiver fires; not exported, so
        // only this app's broadcasts reach it.
        ContextCompat.registerReceiver(
            requireContext(),
            statusReceiver,
            IntentFilter("UWIS_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        PacketRouter.addListener(setupListener)
    }

    override fun onStop() {
        // Undoes both onStart registrations; each must pair with one registration, since
        // unregistering a receiver twice throws.
        PacketRouter.removeListener(setupListener)
        requireContext().unregisterReceiver(statusReceiver)
        super.onStop()
    }

    /**
     * Reads the same list the fragment changes; it holds no copy.
     */
    private class LogAdapter(private val lines: List<String>) : RecyclerView.Adapter<LogAdapter.VH>() {
        class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context).apply {
                setTextColor(Color.WHITE)
                textSize = 13f
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = lines[position]
        }

        override fun getItemCount(): Int = lines.size
    }

    private companion object {
        const val KEY_REMEMBER = "remember_password"
        const val KEY_PASSWORD = "saved_password"
    }
}
