/*
 * Shows a dialog where the user picks one active alarm and sends it either to all divers or to the
 * checked divers, then reports the outcome with toasts. The host is taken from the parent fragment
 * or the activity. It supplies the alarm and diver lists, which are read once when the dialog is
 * built, and it performs the send. An optional diver id argument locks the dialog to that diver:
 * the all-divers switch is forced off and disabled, and that row starts checked. The private
 * adapter owns the set of checked diver ids, and the send button reads that set.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import java.io.Serializable

class SendAlarmDialogFragment : DialogFragment() {

    // ----------------------------
    // Modelos UI para dialog
    // ----------------------------
    data class AlarmUi(val id: Int, val title: String, val description: String?) : Serializable {
        /**
         * ArrayAdapter uses toString for the spinner rows, so title "A" with description "B" shows
         * as "A — B", and a blank description shows just "A".
         */
        override fun toString(): String = if (description.isNullOrBlank()) title else "$title — $description"
    }

    data class DiverUi(val id: Int, val name: String) : Serializable

    // ----------------------------
    // Callbacks al host
    // ----------------------------
    interface Callbacks {
        fun getActiveAlarms(): List<AlarmUi>
        fun getActiveDivers(): List<DiverUi>
        /**
         * Debe mandar el REQUEST_ALARM a (alarmId, recipients, allDivers).
         * Si allDivers==true, recipients va vacío.
         */
        fun sendRequestAlarm(
            alarmId: Int,
            recipients: List<Int>,
            allDivers: Boolean
        ): kotlin.Result<Unit>
    }

    /**
     * The host is resolved lazily, so the lookup happens in onCreateDialog after attachment. The
     * parent fragment wins when both it and the activity implement Callbacks, and it throws when
     * neither does.
     */
    private val host: Callbacks by lazy {
        // Acepta host por parentFragment o activity
        when {
            parentFragment is Callbacks -> parentFragment as Callbacks
            activity is Callbacks -> activity as Callbacks
            else -> throw IllegalStateException("Host must implement SendAlarmDialogFragment.Callbacks")
        }
    }

    companion object {
        // Crea la instancia pasando opcionalmente el ID del buzo como argumento.
        fun newInstance(diverId: Int? = null): SendAlarmDialogFragment {
            val fragment = SendAlarmDialogFragment()
            // Without an id no Bundle is set, so arguments stays null and no diver is preselected.
            if (diverId != null) {
                val args = Bundle()
                args.putInt("diver_id", diverId)
                fragment.arguments = args
            }
            return fragment
        }
        const val TAG = "SendAlarmDialog"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val root = layoutInflater.inflate(R.layout.dialog_send_alarm, null)

        val spnAlarm = root.findViewById<Spinner>(R.id.spnAlarm)
        val rvDivers = root.findViewById<RecyclerView>(R.id.rvDivers)
        val swAll = root.findViewById<CompoundButton>(R.id.swAllDivers)
        val btnCancel = root.findViewById<Button>(R.id.btnCancel)
        val btnSend = root.findViewById<Button>(R.id.btnSend)

        // These lists are snapshots taken when the dialog is created, so later host changes are
        // not shown until the dialog is rebuilt.
        val alarms = host.getActiveAlarms()
        val divers = host.getActiveDivers()

        if (alarms.isEmpty()) {
            Toast.makeText(ctx, "No alarms available. Run setup first.", Toast.LENGTH_LONG).show()
            btnSend.isEnabled = false
        }
        // No change listener is attached yet, so checking the switch here does not run it, which
        // is why alpha and enabled are set by hand.
        if (divers.isEmpty()) {
            // Sin buzos activos la única opción es "todos los buzos",
            // así que marcamos el switch y deshabilitamos la lista.
            swAll.isChecked = true
            rvDivers.alpha = 0.45f
            rvDivers.isEnabled = false
        }


        // Spinner alarms
        val alarmsAdapter = ArrayAdapter(
            ctx,
            R.layout.simple_spinner_item_uwis,
            alarms
        ).also { it.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_uwis) }
        spnAlarm.adapter = alarmsAdapter
        if (alarms.isNotEmpty()) spnAlarm.setSelection(0)

        // A missing key returns the default -1. takeIf turns every negative value into null while
        // keeping 0, so a stored 3 gives 3 and no argument gives null.
        val preselectedDiverId = arguments?.getInt("diver_id", -1)?.takeIf { it >= 0 }

        // RecyclerView multi-select
        val diversAdapter = DiversAdapter(
            items = divers,
            preselected = preselectedDiverId // Le pasamos el ID del buzo para marcar
        )

        // Con un buzo preseleccionado, el envío va sólo a ese buzo.
        if (preselectedDiverId != null) {
            // 1. Deseleccionar "Send to all" para forzar el envío al buzo específico.
            swAll.isChecked = false
            // This runs after the empty-divers branch, so a preselected id turns the switch back
            // off even when it was forced on there.
            swAll.isEnabled = false // 2. Deshabilitar el switch para que no se pueda cambiar.

            // 3. Validar que el buzo exista en la lista de buzos activos.
            val diverExists = divers.any { it.id == preselectedDiverId }
            // The adapter does not check an id missing from the list, so the selection would stay
            // empty; sending is blocked here as well.
            if (!diverExists) {
                // Si el buzo no se encuentra, deshabilitamos el botón de enviar y mostramos un aviso.
                btnSend.isEnabled = false
                Toast.makeText(ctx, "Diver unavailable. Run setup first.", Toast.LENGTH_LONG).show()
            }
        }
        rvDivers.layoutManager = LinearLayoutManager(ctx)
        rvDivers.adapter = diversAdapter

        // Toggle “send to all”
        swAll.setOnCheckedChangeListener { _, isChecked ->
            rvDivers.alpha = if (isChecked) 0.45f else 1f
            rvDivers.isEnabled = !isChecked
            // Clearing the checked ids means that switching "send to all" off again starts with no
            // divers selected.
            if (isChecked) diversAdapter.clearSelection()
        }

        // The layout's own buttons are used, so the dialog closes only on cancel or after a
        // successful send.
        val dialog = AlertDialog.Builder(ctx)
            .setView(root)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnSend.setOnClickListener {
            if (alarms.isEmpty()) {
                Toast.makeText(ctx, "No alarms available. Run setup first.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // coerceIn maps a position of -1 (no selection) to 0, which keeps the index inside the
            // list.
            val alarmId = alarms[spnAlarm.selectedItemPosition.coerceIn(0, alarms.lastIndex)].id
            val allDivers = swAll.isChecked

            // When sending to all, recipients stays empty, as the callback contract requires.
            val recipients = if (allDivers) emptyList<Int>() else diversAdapter.selectedIds()
            if (!allDivers && recipients.isEmpty()) {
                Toast.makeText(ctx, "Select at least one diver or enable “Send to all divers”.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The send runs synchronously on the click thread, and its Result is checked right
            // away.
            val result = host.sendRequestAlarm(alarmId, recipients, allDivers)
            if (result.isSuccess) {
                Toast.makeText(ctx, "Message sent.", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } else {
                val ex = result.exceptionOrNull()
                // Only the exact message "AUTH_REQUIRED" gets its own text. On any failure the
                // dialog stays open, so the user can retry.
                if (ex?.message == "AUTH_REQUIRED") {
                    Toast.makeText(ctx, "Authentication required to send alarm", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(ctx, "Failed to send: ${ex?.message ?: "Unknown error"}", Toast.LENGTH_LONG).show()
                }
            }
        }

        return dialog
    }

    // ------------------
    // Adapter multi-select
    // ------------------
    private class DiversAdapter(
        private val items: List<DiverUi>,
        preselected: Int? = null
    ) : RecyclerView.Adapter<DiversAdapter.VH>() {

        // Mantener IDs seleccionados
        private val selected = mutableSetOf<Int>().apply {
            // Inicializar con el buzo preseleccionado si está en la lista.
            if (preselected != null && items.any { it.id == preselected }) add(preselected)
        }

        /**
         * Returns a snapshot copy, so later checks do not change a list that has already been
         * handed to the host.
         */
        fun selectedIds(): List<Int> = selected.toList()

        fun clearSelection() {
            if (selected.isEmpty()) return
            val ids = selected.toList()
            selected.clear()
            // Only the rows of ids that were checked are refreshed, found by matching ids against
            // items, and ids not in items are skipped.
            ids.forEach { id ->
                val pos = items.indexOfFirst { it.id == id }
                if (pos != -1) notifyItemChanged(pos)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_diver_checkable, parent, false)
            // The item layout's root must be a CheckBox, or this cast throws.
            return VH(v as CheckBox)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val diver = items[position]
            holder.cb.text = diver.name
            // The old listener is removed before isChecked is set, so a recycled view does not
            // fire the previous row's listener and change the wrong id in selected.
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.isChecked = selected.contains(diver.id)
            holder.cb.setOnCheckedChangeListener { _, checked ->
                if (checked) selected.add(diver.id) else selected.remove(diver.id)
            }
        }

        override fun getItemCount(): Int = items.size

        class VH(val cb: CheckBox) : RecyclerView.ViewHolder(cb)
    }
}
