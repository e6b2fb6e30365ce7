/*
 * Loads the stored master setup into a dialog, lets the user edit the support buoy IDs, salinity,
 * temperature, operating mode and three buoy coordinate pairs, and writes the result back to
 * storage or sends only the positions to the running service. loadFromStorage fills the widgets
 * and keeps the loaded object in model, and saveToStorage validates the fields through
 * parseCoordPair, changes that same object, saves it and reloads it. The apply path turns the
 * three pairs into a six-int array for UwisForegroundService, whose status broadcasts, received
 * between onStart and onStop, enable or disable the apply button. Map picking hides this dialog
 * and any showing sync or system editor dialog, then waits for the activity to call
 * onMapPickCompleted or onMapPickCancelled, and the two hidden flags record which underlying
 * dialogs must be shown again.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.wire.MasterSetupModel
import com.example.uwisviewer.wire.SetupStore
import java.util.Locale
import kotlin.math.roundToInt

class GeneralSetupEditDialogFragment : DialogFragment() {

    /**
     * Holds the object last read from SetupStore. It stays null when storage had no master setup,
     * and saveToStorage then refuses to save.
     */
    private var model: MasterSetupModel? = null
    /**
     * Set only when the system setup editor was found showing and was hidden for a map pick. It
     * tells restoreUnderlyingSetupDialogsAfterMapPick to show that editor again.
     */
    private var hiddenSystemSetupEditorDuringPick: Boolean = false
    private var hiddenSyncDialogDuringPick: Boolean = false

    private lateinit var rbFullService: RadioButton
    private lateinit var rbOptimizedSpeed: RadioButton
    private lateinit var etSupport1Id: EditText
    private lateinit var etSupport2Id: EditText
    private lateinit var sbSalinity: SeekBar
    private lateinit var tvSalinityValue: TextView
    private lateinit var sbTemperature: SeekBar
    private lateinit var tvTemperatureValue: TextView
    private lateinit var etMainLat: EditText
    private lateinit var etMainLon: EditText
    private lateinit var etSupport1Lat: EditText
    private lateinit var etSupport1Lon: EditText
    private lateinit var etSupport2Lat: EditText
    private lateinit var etSupport2Lon: EditText
    private lateinit var tvDiversCount: TextView
    private lateinit var tvStaticMarksCount: TextView
    private lateinit var tvDynamicMarksCount: TextView
    private lateinit var applyButton: Button
    private lateinit var applyStatus: TextView

    /**
     * Mirrors the service's buoy-position status. A broadcast without a "busy" extra counts as not
     * busy and enables the button, and a missing "status" extra blanks the text. It writes to
     * views that onCreateDialog assigns, and DialogFragment builds its dialog before onStart
     * registers this receiver.
     */
    private val positionReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent?) {
            applyButton.isEnabled = !(intent?.getBooleanExtra("busy", false) ?: false)
            applyStatus.text = intent?.getStringExtra("status") ?: ""
        }
    }

    /**
     * Registers the receiver first, then sends the query action, so the status the service reports
     * in reply is not missed and the button reflects any apply still running when the dialog
     * opens.
     */
    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(requireContext(), positionReceiver,
                IntentFilter("UWIS_BUOY_POSITIONS_STATUS"),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        requireContext().startService(Intent(requireContext(), UwisForegroundService::class.java).apply {
            action = "UWIS_QUERY_BUOY_POSITIONS"
        })
    }

    /**
     * Unregisters the receiver that onStart registered, so every start is paired with a stop.
     */
    override fun onStop() {
        requireContext().unregisterReceiver(positionReceiver)
        super.onStop()
    }

    /**
     * All three pairs are parsed before the Invalid check, so every bad pair shows its own field
     * error rather than only the first. The array is ordered lon then lat per pair: [mainLon,
     * mainLat, s1Lon, s1Lat, s2Lon, s2Lat]. A cleared pair becomes two Int.MIN_VALUE entries,
     * which the confirmation text describes as restoring GPS. The else branch can only meet
     * Invalid, which has already returned.
     */
    private fun applyBuoyPositions() {
        clearFieldErrors()
        val parsed = listOf(
                parseCoordPair(etMainLat, etMainLon),
                parseCoordPair(etSupport1Lat, etSupport1Lon),
                parseCoordPair(etSupport2Lat, etSupport2Lon)
        )
        if (parsed.any { it is CoordInputResult.Invalid }) return
        val wire = parsed.flatMap { p ->
            when (p) { is CoordInputResult.Value -> listOf(p.lonWire, p.latWire)
                is CoordInputResult.Cleared -> listOf(Int.MIN_VALUE, Int.MIN_VALUE)
                else -> emptyList() }
        }.toIntArray()
        AlertDialog.Builder(requireContext())
                .setTitle("Apply buoy positions")
                .setMessage("Apply all three displayed buoy coordinate pairs to Main? Empty pairs restore GPS. Only buoy positions will be updated; the current dive will continue.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply") { _, _ ->
                    applyButton.isEnabled = false
                    applyStatus.text = "Applying buoy positions…"
                    UwisForegroundService.applyBuoyPositions(requireContext(), wire)
                }.show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_general_setup_edit, null, false)

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        rbFullService = view.findViewById(R.id.rbFullService)
        rbOptimizedSpeed = view.findViewById(R.id.rbOptimizedSpeed)
        etSupport1Id = view.findViewById(R.id.etSupport1Id)
        etSupport2Id = view.findViewById(R.id.etSupport2Id)
        sbSalinity = view.findViewById(R.id.sbSalinity)
        tvSalinityValue = view.findViewById(R.id.tvSalinityValue)
        sbTemperature = view.findViewById(R.id.sbTemperature)
        tvTemperatureValue = view.findViewById(R.id.tvTemperatureValue)
        etMainLat = view.findViewById(R.id.etMainLat)
        etMainLon = view.findViewById(R.id.etMainLon)
        etSupport1Lat = view.findViewById(R.id.etSupport1Lat)
        etSupport1Lon = view.findViewById(R.id.etSupport1Lon)
        etSupport2Lat = view.findViewById(R.id.etSupport2Lat)
        etSupport2Lon = view.findViewById(R.id.etSupport2Lon)
        tvDiversCount = view.findViewById(R.id.tvDiversCount)
        tvStaticMarksCount = view.findViewById(R.id.tvStaticMarksCount)
        tvDynamicMarksCount = view.findViewById(R.id.tvDynamicMarksCount)

        // The length filter caps typing at 16 characters. saveToStorage checks the trimmed text
        // against the same limit again.
        etSupport1Id.filters = arrayOf(InputFilter.LengthFilter(16))
        etSupport2Id.filters = arrayOf(InputFilter.LengthFilter(16))
        applyButton = view.findViewById(R.id.btnApplyBuoyPositions)
        applyStatus = view.findViewById(R.id.tvBuoyPositionsStatus)
        applyButton.setOnClickListener { applyBuoyPositions() }


        // The seek bar maxima and listeners are set before loadFromStorage below assigns progress
        // values, so stored values are clamped against the right ranges.
        setupSeekBars()

        view.findViewById<Button>(R.id.btnLoadFromStorage).setOnClickListener {
            loadFromStorage()
        }
        view.findViewById<Button>(R.id.btnSaveToStorage).setOnClickListener {
            saveToStorage()
        }
        view.findViewById<Button>(R.id.btnMainUseCurrentGps).setOnClickListener {
            val pos = (activity as? MainActivity)?.getCurrentMasterBuoyPosition()
            applyCurrentBuoyGps(pos, etMainLat, etMainLon, "Main buoy")
        }
        view.findViewById<Button>(R.id.btnSupport1UseCurrentGps).setOnClickListener {
            val pos = (activity as? MainActivity)?.getCurrentSupport1BuoyPosition()
            applyCurrentBuoyGps(pos, etSupport1Lat, etSupport1Lon, "Support 1")
        }
        view.findViewById<Button>(R.id.btnSupport2UseCurrentGps).setOnClickListener {
            val pos = (activity as? MainActivity)?.getCurrentSupport2BuoyPosition()
            applyCurrentBuoyGps(pos, etSupport2Lat, etSupport2Lon, "Support 2")
        }

        // The tags "master", "s1" and "s2" come back in onMapPickCompleted and choose which pair
        // of fields receives the picked point.
        view.findViewById<Button>(R.id.btnMainPickOnMap).setOnClickListener { startPickOnMap("master", etMainLat, etMainLon) }
        view.findViewById<Button>(R.id.btnSupport1PickOnMap).setOnClickListener { startPickOnMap("s1", etSupport1Lat, etSupport1Lon) }
        view.findViewById<Button>(R.id.btnSupport2PickOnMap).setOnClickListener { startPickOnMap("s2", etSupport2Lat, etSupport2Lon) }

        view.findViewById<Button>(R.id.btnMainClear).setOnClickListener { clearCoordFields(etMainLat, etMainLon) }
        view.findViewById<Button>(R.id.btnSupport1Clear).setOnClickListener { clearCoordFields(etSupport1Lat, etSupport1Lon) }
        view.findViewById<Button>(R.id.btnSupport2Clear).setOnClickListener { clearCoordFields(etSupport2Lat, etSupport2Lon) }

        // Avvio: carica subito i dati storage.
        loadFromStorage()

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
    }

    /**
     * Both bars start at 0, so salinity covers 0..60 and temperature 0..40 in whole units, and
     * saveToStorage stores exactly these integers.
     */
    private fun setupSeekBars() {
        sbSalinity.max = 60  // 0..60 PPT
        sbTemperature.max = 40  // 0..40 °C

        sbSalinity.setOnSeekBarChangeListener(
            simpleSeekListener { value ->
                tvSalinityValue.text = "$value"
            }
        )
        sbTemperature.setOnSeekBarChangeListener(
            simpleSeekListener { value ->
                tvTemperatureValue.text = "$value °C"
            }
        )
    }

    private fun loadFromStorage() {
        val masterModel = SetupStore.loadMasterModel(requireContext())
        if (masterModel == null) {
            Toast.makeText(requireContext(), "Master setup is missing from storage.", Toast.LENGTH_SHORT).show()
            return
        }

        model = masterModel

        // Bits 0x08 and 0x10 together select the mode: both set means optimized speed and both
        // clear means full service. A value with only one of them set, such as 0x08, leaves
        // neither radio checked, and saveToStorage then keeps systemOptions unchanged.
        when (masterModel.systemOptions and 0x18) {
            0x18 -> rbOptimizedSpeed.isChecked = true
            0x00 -> rbFullService.isChecked = true
            else -> {
                rbFullService.isChecked = false
                rbOptimizedSpeed.isChecked = false
            }
        }

        etSupport1Id.setText(masterModel.slave1Serial ?: "")
        etSupport2Id.setText(masterModel.slave2Serial ?: "")

        sbSalinity.progress = masterModel.saltPpt.coerceIn(0, 60)
        // The label is set directly because assigning a progress equal to the current one fires no
        // change callback, which would leave the label showing its layout text.
        tvSalinityValue.text = "${sbSalinity.progress}"

        // Integer division truncates toward zero: 2350 centi-degrees shows as 23 °C, and -150
        // becomes -1, which is then clamped to 0.
        val tempDegC = (masterModel.waterTempCentiCelsius / 100).coerceIn(0, 40)
        sbTemperature.progress = tempDegC
        tvTemperatureValue.text = "$tempDegC °C"

        setCoordFields(etMainLat, etMainLon, masterModel.latitudeMaster, masterModel.longitudeMaster)
        setCoordFields(etSupport1Lat, etSupport1Lon, masterModel.latitudeSlave1, masterModel.longitudeSlave1)
        setCoordFields(etSupport2Lat, etSupport2Lon, masterModel.latitudeSlave2, masterModel.longitudeSlave2)

        tvDiversCount.text = masterModel.numDivers.toString()
        tvStaticMarksCount.text = masterModel.numStaticMarks.toString()
        tvDynamicMarksCount.text = masterModel.numDynamicMarks.toString()
    }

    /**
     * Validation runs in order (serial lengths, then all three coordinate pairs) and nothing is
     * written to the model until every check passes. An early return leaves the dialog open with
     * the field errors showing.
     */
    private fun saveToStorage() {
        clearFieldErrors()

        val m = model
        if (m == null) {
            Toast.makeText(requireContext(), "Master setup is missing from storage.", Toast.LENGTH_SHORT).show()
            return
        }

        val s1 = etSupport1Id.text?.toString()?.trim().orEmpty()
        val s2 = etSupport2Id.text?.toString()?.trim().orEmpty()

        if (s1.length > 16) {
            etSupport1Id.error = "Maximum length is 16 characters"
            return
        }
        if (s2.length > 16) {
            etSupport2Id.error = "Maximum length is 16 characters"
            return
        }

        val mainPos = parseCoordPair(etMainLat, etMainLon)
        val s1Pos = parseCoordPair(etSupport1Lat, etSupport1Lon)
        val s2Pos = parseCoordPair(etSupport2Lat, etSupport2Lon)

        if (mainPos is CoordInputResult.Invalid || s1Pos is CoordInputResult.Invalid || s2Pos is CoordInputResult.Invalid) {
            return
        }

        // A blank serial is stored as null rather than as an empty string.
        m.slave1Serial = if (s1.isBlank()) null else s1
        m.slave2Serial = if (s2.isBlank()) null else s2
        m.saltPpt = sbSalinity.progress
        // Temperature goes back as whole degrees times 100, so a stored 2350 that loaded as 23 °C
        // is saved as 2300.
        m.waterTempCentiCelsius = sbTemperature.progress * 100

        // Masking with 0xE7 keeps only the other bits of the low byte and drops 0x08 and 0x10. For
        // example, 0x1F with full service checked becomes 0x07, and with optimized speed checked
        // becomes 0x1F.
        val otherOptions = m.systemOptions and 0xE7
        m.systemOptions = when {
            rbFullService.isChecked -> otherOptions
            rbOptimizedSpeed.isChecked -> otherOptions or 0x18
            else -> m.systemOptions
        }

        when (mainPos) {
            is CoordInputResult.Value -> {
                m.latitudeMaster = mainPos.latWire
                m.longitudeMaster = mainPos.lonWire
            }
            is CoordInputResult.Cleared -> {
                m.latitudeMaster = null
                m.longitudeMaster = null
            }
            is CoordInputResult.Invalid -> Unit
        }

        when (s1Pos) {
            is CoordInputResult.Value -> {
                m.latitudeSlave1 = s1Pos.latWire
                m.longitudeSlave1 = s1Pos.lonWire
            }
            is CoordInputResult.Cleared -> {
                m.latitudeSlave1 = null
                m.longitudeSlave1 = null
            }
            is CoordInputResult.Invalid -> Unit
        }

        when (s2Pos) {
            is CoordInputResult.Value -> {
                m.latitudeSlave2 = s2Pos.latWire
                m.longitudeSlave2 = s2Pos.lonWire
            }
            is CoordInputResult.Cleared -> {
                m.latitudeSlave2 = null
                m.longitudeSlave2 = null
            }
            is CoordInputResult.Invalid -> Unit
        }

        SetupStore.saveMasterModel(requireContext(), m)
        // The model is re-read from storage, so it holds what SetupStore returns rather than the
        // object just edited.
        model = SetupStore.loadMasterModel(requireContext())
        Toast.makeText(requireContext(), getString(R.string.saved_to_storage_ok), Toast.LENGTH_SHORT).show()
        dismiss()
    }

    /**
     * Cleared means both fields are empty, Value holds degrees times 1e7 as Ints, and Invalid
     * means an error is already set on a field.
     */
    private sealed class CoordInputResult {
        object Cleared : CoordInputResult()
        data class Value(val latWire: Int, val lonWire: Int) : CoordInputResult()
        object Invalid : CoordInputResult()
    }

    /**
     * The normalized text is written back into the fields, so a typed comma turns into a visible
     * dot even when validation fails. The checks run in order (both empty, one empty, decimal
     * count, parse, range), and only the first failing check sets an error. For example, lat
     * "45,5" and lon "9.1" give Value(455000000, 91000000).
     */
    private fun parseCoordPair(etLat: EditText, etLon: EditText): CoordInputResult {
        val latTxt = normalizeCoordText(etLat.text?.toString())
        val lonTxt = normalizeCoordText(etLon.text?.toString())

        etLat.setText(latTxt)
        etLon.setText(lonTxt)

        if (latTxt.isEmpty() && lonTxt.isEmpty()) return CoordInputResult.Cleared

        if (latTxt.isEmpty() || lonTxt.isEmpty()) {
            val msg = "Enter both latitude and longitude, or leave both empty"
            etLat.error = msg
            etLon.error = msg
            return CoordInputResult.Invalid
        }

        // The decimal count is checked before parsing, so "1.1234567" gets "Max 6 decimals". Text
        // with several dots, such as "1.2.3", passes this check and then fails to parse.
        if (!hasMax6Decimals(latTxt)) {
            etLat.error = "Max 6 decimals"
            return CoordInputResult.Invalid
        }
        if (!hasMax6Decimals(lonTxt)) {
            etLon.error = "Max 6 decimals"
            return CoordInputResult.Invalid
        }

        val lat = latTxt.toDoubleOrNull()
        val lon = lonTxt.toDoubleOrNull()
        if (lat == null) {
            etLat.error = "Use '.' as decimal separator"
            return CoordInputResult.Invalid
        }
        if (lon == null) {
            etLon.error = "Use '.' as decimal separator"
            return CoordInputResult.Invalid
        }

        if (lat !in -90.0..90.0) {
            etLat.error = "Latitude must be between -90 and 90"
            return CoordInputResult.Invalid
        }
        if (lon !in -180.0..180.0) {
            etLon.error = "Longitude must be between -180 and 180"
            return CoordInputResult.Invalid
        }

        return CoordInputResult.Value(toWireCoord(lat), toWireCoord(lon))
    }

    private fun normalizeCoordText(raw: String?): String {
        // Accept comma as alias for '.', but keep displayed/stored format consistent.
        return (raw ?: "").trim().replace(',', '.')
    }

    /**
     * Counts the characters after the first dot. "12.123456" has 6 and passes, and text with no
     * dot always passes.
     */
    private fun hasMax6Decimals(v: String): Boolean {
        val dot = v.indexOf('.')
        if (dot < 0) return true
        return (v.length - dot - 1) <= 6
    }

    /**
     * A null wire value shows as an empty field, which parseCoordPair reads back as part of a
     * Cleared pair.
     */
    private fun setCoordFields(etLat: EditText, etLon: EditText, latWire: Int?, lonWire: Int?) {
        etLat.setText(latWire?.let { toDisplayCoord(it) } ?: "")
        etLon.setText(lonWire?.let { toDisplayCoord(it) } ?: "")
    }

    /**
     * Emptying both fields makes the pair parse as Cleared, which saving turns into null
     * coordinates and applying into the Int.MIN_VALUE marker.
     */
    private fun clearCoordFields(etLat: EditText, etLon: EditText) {
        etLat.setText("")
        etLon.setText("")
        etLat.error = null
        etLon.error = null
    }

    private fun applyMapCenter(etLat: EditText, etLon: EditText) {
        val center = (activity as? MainActivity)?.getCurrentMapCenter()
        if (center == null) {
            Toast.makeText(requireContext(), "Map center not available.", Toast.LENGTH_SHORT).show()
            return
        }

        etLat.setText(String.format(Locale.US, "%.6f", center.latitude))
        etLon.setText(String.format(Locale.US, "%.6f", center.longitude))
        etLat.error = null
        etLon.error = null
    }

    /** Use current GPS for a buoy field. Pair is (lon, lat) in decimal degrees; null = no fix. */
    private fun applyCurrentBuoyGps(lonLat: Pair<Double, Double>?, etLat: EditText, etLon: EditText, label: String) {
        if (lonLat == null) {
            Toast.makeText(requireContext(), "$label current GPS not available.", Toast.LENGTH_SHORT).show()
            return
        }
        // The pair is destructured lon first, matching its documented order. Writing with
        // Locale.US and six decimals yields text that parseCoordPair accepts as it is.
        val (lon, lat) = lonLat
        etLat.setText(String.format(Locale.US, "%.6f", lat))
        etLon.setText(String.format(Locale.US, "%.6f", lon))
        etLat.error = null
        etLon.error = null
    }

    /**
     * A flag becomes true only when its dialog is found and showing, and false when the fragment
     * is absent. If the fragment exists but is not showing, the flag keeps its earlier value.
     */
    private fun hideUnderlyingSetupDialogsForMapPick() {
        val fm = parentFragmentManager

        val systemEditor = fm.findFragmentByTag("systemSetupEditor") as? DialogFragment
        if (systemEditor != null && systemEditor.dialog?.isShowing == true) {
            systemEditor.dialog?.hide()
            hiddenSystemSetupEditorDuringPick = true
        } else if (systemEditor == null) {
            hiddenSystemSetupEditorDuringPick = false
        }

        val syncDialog = fm.findFragmentByTag("syncDialog") as? DialogFragment
        if (syncDialog != null && syncDialog.dialog?.isShowing == true) {
            syncDialog.dialog?.hide()
            hiddenSyncDialogDuringPick = true
        } else if (syncDialog == null) {
            hiddenSyncDialogDuringPick = false
        }
    }

    /**
     * Shows only the dialogs that were recorded as hidden, then resets both flags so a later
     * restore does nothing.
     */
    private fun restoreUnderlyingSetupDialogsAfterMapPick() {
        val fm = parentFragmentManager

        if (hiddenSyncDialogDuringPick) {
            (fm.findFragmentByTag("syncDialog") as? DialogFragment)?.dialog?.show()
        }
        if (hiddenSystemSetupEditorDuringPick) {
            (fm.findFragmentByTag("systemSetupEditor") as? DialogFragment)?.dialog?.show()
        }

        hiddenSystemSetupEditorDuringPick = false
        hiddenSyncDialogDuringPick = false
    }

    /**
     * Initial values are read leniently: empty or unparsable text gives null instead of an error.
     * The dialog is hidden rather than dismissed, so the fragment and its typed values survive
     * until the pick returns.
     */
    private fun startPickOnMap(tag: String, etLat: EditText, etLon: EditText) {
        val initLat = etLat.text?.toString()?.let { normalizeCoordText(it).toDoubleOrNull() }
        val initLon = etLon.text?.toString()?.let { normalizeCoordText(it).toDoubleOrNull() }
        hideUnderlyingSetupDialogsForMapPick()
        dialog?.hide()
        (activity as? MainActivity)?.startBuoyCoordinatePick(tag, initLon, initLat)
    }

    /**
     * The picked point is written with six decimals and a dot, so it passes the decimal-count and
     * parse checks. An unknown tag changes no field but still shows the dialog again.
     */
    fun onMapPickCompleted(tag: String, lon: Double, lat: Double) {
        when (tag) {
            "master" -> {
                etMainLat.setText(String.format(Locale.US, "%.6f", lat))
                etMainLon.setText(String.format(Locale.US, "%.6f", lon))
                etMainLat.error = null; etMainLon.error = null
            }
            "s1" -> {
                etSupport1Lat.setText(String.format(Locale.US, "%.6f", lat))
                etSupport1Lon.setText(String.format(Locale.US, "%.6f", lon))
                etSupport1Lat.error = null; etSupport1Lon.error = null
            }
            "s2" -> {
                etSupport2Lat.setText(String.format(Locale.US, "%.6f", lat))
                etSupport2Lon.setText(String.format(Locale.US, "%.6f", lon))
                etSupport2Lat.error = null; etSupport2Lon.error = null
            }
        }
        dialog?.show()
    }

    /**
     * Shows the hidden underlying dialogs again and then this one, leaving the fields untouched.
     */
    fun onMapPickCancelled() {
        restoreUnderlyingSetupDialogsAfterMapPick()
        dialog?.show()
    }

    /**
     * Cancels any pick still running and shows the hidden underlying dialogs again, so closing
     * this dialog never leaves them hidden.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? MainActivity)?.cancelBuoyCoordinatePick()
        restoreUnderlyingSetupDialogsAfterMapPick()
    }

    /**
     * Clears every field error before a new validation pass, so no error from an earlier attempt
     * remains.
     */
    private fun clearFieldErrors() {
        listOf(
            etSupport1Id, etSupport2Id,
            etMainLat, etMainLon,
            etSupport1Lat, etSupport1Lon,
            etSupport2Lat, etSupport2Lon
        ).forEach { it.error = null }
    }

    /**
     * Wire values are degrees times 1e7, so 451234560 displays as "45.123456".
     */
    private fun toDisplayCoord(value: Int): String =
        String.format(Locale.US, "%.6f", value / 1e7)

    /**
     * Rounds to the nearest unit of 1e-7 degrees: 45.123456 becomes 451234560. At most 180 × 1e7 =
     * 1.8e9, which fits in an Int.
     */
    private fun toWireCoord(value: Double): Int =
        (value * 1e7).roundToInt()

    /**
     * The callback runs for both user drags and programmatic progress changes, because fromUser is
     * ignored.
     */
    private fun simpleSeekListener(onChanged: (Int) -> Unit) =
        object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                onChanged(progress)
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        }
}
