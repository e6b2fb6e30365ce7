/*
 * Lists the diver setups held by SetupStore and lets the user add, edit and remove them. Each row
 * is decoded from a stored 73-byte payload; add, remove and save each write through SetupStore
 * first and then rebuild the rows from the store with reload, so the list keeps no edits of its
 * own. The editor changes alias and serial inside the payload bytes and the dive buddy through a
 * separate SetupStore call.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.SetupStore

class DiverSetupsListDialogFragment : DialogFragment() {

    private class Row(val id: Int, val alias: String, val serial: String, val buddyId: Int)

    /**
     * rows feeds the adapter and also supplies the buddy choices in showEditor and the buddy
     * titles shown in each row.
     */
    private val rows = mutableListOf<Row>()
    private val adapter = RowsAdapter()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val v = layoutInflater.inflate(R.layout.dialog_diver_setups_list, null, false)

        v.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        val rv = v.findViewById<RecyclerView>(R.id.recyclerDivers)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        v.findViewById<Button>(R.id.btnAddNewDiver).setOnClickListener { addDiver() }

        reload()
        return AlertDialog.Builder(requireContext()).setView(v).create()
    }

    private fun reload() {
        val count = rows.size
        rows.clear()
        // Announcing the removal before inserting keeps the RecyclerView's item count in step with
        // rows at each notify call.
        adapter.notifyItemRangeRemoved(0, count)
        // Alias and serial come from fixed byte fields and the buddy id from DiverSetupCodec; rows
        // follow the order the store returns.
        SetupStore.loadDiverPayloads(requireContext()).forEach { (id, payload) ->
            rows.add(
                Row(
                    id,
                    readIso(payload, ALIAS_OFFSET, ALIAS_LEN),
                    readIso(payload, SERIAL_OFFSET, SERIAL_LEN),
                    DiverSetupCodec.readDiveBuddyId(payload)
                )
            )
        }
        adapter.notifyItemRangeInserted(0, rows.size)
    }

    /**
     * A row with an empty alias gets the title format without one.
     */
    private fun title(row: Row): String =
        if (row.alias.isNotEmpty()) getString(R.string.diver_title_format, row.id, row.alias)
        else getString(R.string.diver_title_no_alias_format, row.id)

    private fun toast(resId: Int) = Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()

    private fun addDiver() {
        val ctx = requireContext()
        // The store chooses the next id; one above MAX_DIVERS stops here before anything is
        // written.
        val id = SetupStore.nextDiverId(ctx)
        // Diver ids (and dive buddy references) are 1..100.
        if (id > MAX_DIVERS) {
            toast(R.string.diver_limit_reached)
            return
        }
        // Every byte but the diver id is zero, so alias and serial read back as empty strings.
        val payload = ByteArray(PAYLOAD_LEN)
        DiverSetupCodec.writeDiverId(payload, id)
        SetupStore.upsertDiverPayload(ctx, id, payload)
        reload()
        // reload runs first so the new diver is already in the list behind the editor.
        showEditor(id)
    }

    private fun confirmRemove(row: Row) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.confirm_remove_diver, title(row)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.remove_diver) { _, _ ->
                SetupStore.removeAndRenumberDivers(requireContext(), row.id)
                // The list is rebuilt from the store rather than by dropping one row locally.
                toast(R.string.diver_removed)
                reload()
            }
            .show()
    }

    private fun showEditor(id: Int) {
        val ctx = requireContext()
        val payload = SetupStore.loadDiverPayload(ctx, id)
        // If the store no longer holds this id, no editor opens and the list is refreshed instead.
        if (payload == null) {
            toast(R.string.diver_payload_missing)
            reload()
            return
        }

        val v = layoutInflater.inflate(R.layout.dialog_diver_setup_edit, null, false)
        v.findViewById<TextView>(R.id.tvTitle).text = getString(R.string.diver_editor_title, id)
        val etAlias = v.findViewById<EditText>(R.id.etAlias)
        val etUnitSerial = v.findViewById<EditText>(R.id.etUnitSerial)
        val spDiveBuddy = v.findViewById<Spinner>(R.id.spDiveBuddy)

        etAlias.setText(readIso(payload, ALIAS_OFFSET, ALIAS_LEN))
        etUnitSerial.setText(readIso(payload, SERIAL_OFFSET, SERIAL_LEN))

        val others = rows.filter { it.id != id }
        // buddyIds and labels share indexes: position 0 is no buddy (id 0), then every other
        // diver; example, editing diver 2 among 1, 2, 3 gives [0, 1, 3].
        val buddyIds = listOf(0) + others.map { it.id }
        val labels = listOf(getString(R.string.no_dive_buddy)) + others.map { title(it) }
        spDiveBuddy.adapter = ArrayAdapter(ctx, R.layout.simple_spinner_item_uwis, labels)
            .also { it.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_uwis) }
        val currentBuddy = DiverSetupCodec.readDiveBuddyId(payload)
        // indexOf gives -1 when the current buddy is not a listed diver; coercing it to 0 shows no
        // buddy.
        spDiveBuddy.setSelection(buddyIds.indexOf(currentBuddy).coerceAtLeast(0))

        val dialog = AlertDialog.Builder(ctx).setView(v).create()
        v.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        v.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Text is trimmed and written into the payload read when the editor opened; writeIso
            // cuts anything beyond the field length.
            writeIso(payload, ALIAS_OFFSET, ALIAS_LEN, etAlias.text.toString().trim())
            writeIso(payload, SERIAL_OFFSET, SERIAL_LEN, etUnitSerial.text.toString().trim())
            SetupStore.saveDiverPayload(ctx, id, payload)
            // coerceIn keeps the index in range when the spinner reports -1 because nothing is
            // selected.
            val buddyId = buddyIds[spDiveBuddy.selectedItemPosition.coerceIn(0, buddyIds.lastIndex)]
            // setDiveBuddyPair is called only when the chosen buddy differs from the one read at
            // open.
            if (buddyId != currentBuddy) SetupStore.setDiveBuddyPair(ctx, id, buddyId)
            dialog.dismiss()
            reload()
        }
        dialog.show()
    }

    private class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tvDiverTitle)
        val tvSubtitle: TextView = v.findViewById(R.id.tvDiverSubtitle)
        val btnRemove: Button = v.findViewById(R.id.btnRemoveDiver)
    }

    private inner class RowsAdapter : RecyclerView.Adapter<RowVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH =
            RowVH(LayoutInflater.from(parent.context).inflate(R.layout.item_diver_setup_row, parent, false))

        override fun onBindViewHolder(holder: RowVH, position: Int) {
            val row = rows[position]
            holder.tvTitle.text =
                if (row.serial.isNotEmpty()) getString(R.string.diver_row_title_with_serial, title(row), row.serial)
                else title(row)
            // A buddy id matching no row, such as 0, shows as no buddy.
            val buddy = rows.firstOrNull { it.id == row.buddyId }
            holder.tvSubtitle.text = getString(R.string.field_dive_buddy) + ": " +
                (if (buddy != null) title(buddy) else getString(R.string.no_dive_buddy))
            // Listeners are set again on every bind so they refer to the row now at this position.
            holder.itemView.setOnClickListener { showEditor(row.id) }
            holder.btnRemove.setOnClickListener { confirmRemove(row) }
        }

        override fun getItemCount(): Int = rows.size
    }

    private companion object {
        // DIVER_SETUP payload (73 B): unit serial 46..61, diver id 62, dive buddy id 63, alias 67..72.
        const val PAYLOAD_LEN = 73
        const val SERIAL_OFFSET = 46
        const val SERIAL_LEN = 16
        const val ALIAS_OFFSET = 67
        const val ALIAS_LEN = 6
        const val MAX_DIVERS = 100

        /**
         * Example: bytes 'A', 'B', 0, 'C' give "AB": reading stops at the first zero byte, and
         * surrounding spaces are trimmed.
         */
        fun readIso(p: ByteArray, off: Int, len: Int): String =
            String(p.copyOfRange(off, off + len).takeWhile { it != 0.toByte() }.toByteArray(), Charsets.ISO_8859_1).trim()

        /**
         * The field is zero-filled first so a shorter value leaves no old bytes; "SEAHORSE" in the
         * 6-byte alias stores "SEAHOR", and characters outside Latin-1 become '?'.
         */
        fun writeIso(p: ByteArray, off: Int, len: Int, text: String) {
            val bytes = text.toByteArray(Charsets.ISO_8859_1)
            p.fill(0, off, off + len)
            System.arraycopy(bytes, 0, p, off, minOf(len, bytes.size))
        }
    }
}
