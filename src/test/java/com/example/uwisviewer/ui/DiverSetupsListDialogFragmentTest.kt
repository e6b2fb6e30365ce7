/*
 * Robolectric test for the diver setups list dialog: it adds a diver through the editor, removes
 * one from the list and checks what SetupStore holds after each step. The stored() helper decodes
 * each stored diver payload into its id, alias, serial and buddy. It shows that saving a buddy
 * pairs both divers, and that removing a diver renumbers the ones after it and rewrites their
 * buddy ids.
 */
package com.example.uwisviewer.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.net.ServiceRadio.Companion.diver
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.SetupStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiverSetupsListDialogFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** (id, alias, serial, buddy) of each stored diver setup. */
    private fun stored() = SetupStore.loadDiverPayloads(app).map { (id, p) ->
        fun text(off: Int, len: Int) = String(p, off, len, Charsets.ISO_8859_1).trimEnd('\u0000')
        // The alias is the 6 bytes at offset 67 and the serial is the 16 bytes at offset 46.
        listOf(id, text(67, 6), text(46, 16), DiverSetupCodec.readDiveBuddyId(p))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun addsEditsAndRemovesDiverSetups() {
        // Aki and Ben name each other as buddies, and Chie has none.
        val divers = listOf(1 to diver(1, "Aki", 2), 2 to diver(2, "Ben", 1), 3 to diver(3, "Chie"))
        SetupStore.replaceAllSetups(app, null, divers, emptyList(), emptyList(), emptyList())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DiverSetupsListDialogFragment()
        fragment.show(activity.supportFragmentManager, "diverSetupsList")
        idle()
        val list = fragment.dialog!!
        list.findViewById<Button>(R.id.btnAddNewDiver).performClick()
        idle()

        val editor = ShadowDialog.getLatestDialog()
        // With three divers stored, the new diver gets the next number, 4.
        assertEquals("Diver 4", editor.findViewById<TextView>(R.id.tvTitle).text.toString())
        editor.findViewById<EditText>(R.id.etAlias).setText("Dan")
        editor.findViewById<EditText>(R.id.etUnitSerial).setText("UWIS-D-1004")
        val buddy = editor.findViewById<Spinner>(R.id.spDiveBuddy)
        // Finds the spinner entry by its label instead of by position, so the order of the spinner
        // items doesn't matter.
        buddy.setSelection((0 until buddy.count).first { buddy.getItemAtPosition(it) == "Diver 3: Chie" })
        editor.findViewById<Button>(R.id.btnSave).performClick()
        idle()
        // Choosing Chie as Dan's buddy also sets Chie's buddy to 4, so the pair points both ways.
        assertEquals(listOf(listOf(1, "Aki", "", 2), listOf(2, "Ben", "", 1), listOf(3, "Chie", "", 4),
            listOf(4, "Dan", "UWIS-D-1004", 3)), stored())

        val rv = list.findViewById<RecyclerView>(R.id.recyclerDivers)
        fun row(i: Int): View {
            // The RecyclerView has to be measured and laid out, or it has no view holders to
            // return; the height spec 0 is unspecified.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
            rv.layout(0, 0, 1000, rv.measuredHeight)
            return rv.findViewHolderForAdapterPosition(i)!!.itemView
        }
        row(0).findViewById<Button>(R.id.btnRemoveDiver).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Ben loses his buddy because Aki is gone, so his buddy is 0; Chie and Dan move down from
        // 3 and 4 to 2 and 3 and still point at each other.
        val renumbered = listOf(listOf(1, "Ben", "", 0), listOf(2, "Chie", "", 3), listOf(3, "Dan", "UWIS-D-1004", 2))
        assertEquals(renumbered, stored())
        // The row title shows the new number, the alias and the serial in parentheses.
        assertEquals("Diver 3: Dan (UWIS-D-1004)", row(2).findViewById<TextView>(R.id.tvDiverTitle).text.toString())
    }
}
