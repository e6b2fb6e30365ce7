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

    private fun seed(vararg divers: Triple<Int, Int, String>) = divers.forEach { (id, buddy, alias) ->
        SetupStore.upsertDiverPayload(app, id, ByteArray(73).also { p ->
            alias.toByteArray(Charsets.ISO_8859_1).copyInto(p, 67)
            DiverSetupCodec.writeDiverId(p, id)
            DiverSetupCodec.writeDiveBuddyId(p, buddy)
        })
    }

    /** (id, alias, serial, buddy) of each stored diver setup. */
    private fun stored() = SetupStore.loadDiverPayloads(app).map { (id, p) ->
        fun text(off: Int, len: Int) = String(p, off, len, Charsets.ISO_8859_1).trimEnd('\u0000')
        listOf(id, text(67, 6), text(46, 16), DiverSetupCodec.readDiveBuddyId(p))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun addsEditsAndRemovesDiverSetups() {
        seed(Triple(1, 2, "Aki"), Triple(2, 1, "Ben"), Triple(3, 0, "Chie"))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DiverSetupsListDialogFragment()
        fragment.show(activity.supportFragmentManager, "diverSetupsList")
        idle()
        val list = fragment.dialog!!
        list.findViewById<Button>(R.id.btnAddNewDiver).performClick()
        idle()

        val editor = ShadowDialog.getLatestDialog()
        assertEquals("Diver 4", editor.findViewById<TextView>(R.id.tvTitle).text.toString())
        editor.findViewById<EditText>(R.id.etAlias).setText("Dan")
        editor.findViewById<EditText>(R.id.etUnitSerial).setText("UWIS-D-1004")
        val buddy = editor.findViewById<Spinner>(R.id.spDiveBuddy)
        buddy.setSelection((0 until buddy.count).first { buddy.getItemAtPosition(it) == "Diver 3: Chie" })
        editor.findViewById<Button>(R.id.btnSave).performClick()
        idle()
        assertEquals(listOf(listOf(1, "Aki", "", 2), listOf(2, "Ben", "", 1), listOf(3, "Chie", "", 4),
            listOf(4, "Dan", "UWIS-D-1004", 3)), stored())

        val rv = list.findViewById<RecyclerView>(R.id.recyclerDivers)
        fun row(i: Int): View {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
            rv.layout(0, 0, 1000, rv.measuredHeight)
            return rv.findViewHolderForAdapterPosition(i)!!.itemView
        }
        row(0).findViewById<Button>(R.id.btnRemoveDiver).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val renumbered = listOf(listOf(1, "Ben", "", 0), listOf(2, "Chie", "", 3), listOf(3, "Dan", "UWIS-D-1004", 2))
        assertEquals(renumbered, stored())
        assertEquals("Diver 3: Dan (UWIS-D-1004)", row(2).findViewById<TextView>(R.id.tvDiverTitle).text.toString())
    }

    @Test
    fun buddyPairsStayMutualWhenRepairedAndRenumbered() {
        seed(Triple(1, 2, "A"), Triple(2, 1, "B"), Triple(4, 5, "C"), Triple(5, 4, "D"))
        SetupStore.setDiveBuddyPair(app, 1, 4)
        assertEquals(listOf(4, 0, 1, 0), stored().map { it[3] })
        SetupStore.setDiveBuddyPair(app, 2, 5)
        SetupStore.removeAndRenumberDivers(app, 1)
        // B, C, D become 1, 2, 3: C lost its buddy with A, B and D stay paired under their new ids.
        assertEquals(listOf(listOf(1, "B", "", 3), listOf(2, "C", "", 0), listOf(3, "D", "", 1)), stored())
    }
}
