/*
 * Drives the general-setup edit dialog against a master payload saved in SetupStore. First it
 * checks that the dialog shows the stored support serial, main latitude and diver count. Then it
 * edits two fields, saves, and requires the stored bytes to match the original payload with only
 * those two fields changed. Raw bytes that no shown field edits must come back unchanged.
 */
package com.example.uwisviewer.wire

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ui.GeneralSetupEditDialogFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeneralSetupStorageTest {
    @Test
    fun loadAndSaveEditOnlyTheShownFieldsAndKeepUnknownBytes() {
        val app = RuntimeEnvironment.getApplication()
        val model = MasterSetupModel(latitudeMaster = 262_000_000, longitudeMaster = 1_272_500_000, slave1Serial = "S1-OLD",
            saltPpt = 30, waterTempCentiCelsius = 2400, systemOptions = 0x81, numDivers = 3)
        // These bytes are written after encoding, so they must survive both the dialog's save and
        // the decode/encode round trip used for the expected array.
        val raw = MasterSetupCodec.encode(model).also { it[57] = 0x5A; it[64] = 1; it[67] = 0x7F }
        SetupStore.saveMasterPayload(app, raw)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = GeneralSetupEditDialogFragment()
        fragment.show(activity.supportFragmentManager, "generalSetupEdit")
        // Runs the posted fragment transaction so the dialog and its views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val view = fragment.dialog!!.window!!.decorView
        val serial = view.findViewById<EditText>(R.id.etSupport1Id)
        // A stored latitude of 262_000_000 shows as 26.200000, so the field is the integer divided
        // by 10,000,000 and printed with six decimals.
        assertEquals(listOf("S1-OLD", "26.200000", "3"), listOf(serial.text.toString(),
            view.findViewById<EditText>(R.id.etMainLat).text.toString(), view.findViewById<TextView>(R.id.tvDiversCount).text.toString()))

        serial.setText("S1-NEW")
        view.findViewById<SeekBar>(R.id.sbSalinity).progress = 40
        view.findViewById<Button>(R.id.btnSaveToStorage).performClick()
        val saved = SetupStore.loadMasterPayload(app)!!
        // The expected payload is the original with only the serial and salinity changed, so a
        // change to any other field fails the array comparison.
        val expected = MasterSetupCodec.encode(MasterSetupCodec.decode(raw).apply { slave1Serial = "S1-NEW"; saltPpt = 40 })
        assertArrayEquals(expected, saved)
        assertEquals(listOf<Byte>(0x5A, 1, 0x7F), listOf(saved[57], saved[64], saved[67]))
    }
}
