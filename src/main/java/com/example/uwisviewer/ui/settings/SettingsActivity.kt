/*
 * Hosts the app's preference screen, whose fragment exports and imports user marks as CSV through
 * the system document picker. Each preference click launches a picker, and the chosen URI goes to
 * exportUserMarks or importUserMarks. Both wrap the store access and stream I/O in runCatching and
 * pass the Result to report, which shows a long Toast.
 */
package com.example.uwisviewer.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.example.uwisviewer.R
import com.example.uwisviewer.marks.UserMarksStore

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(R.string.settings_title_activity)
        // Adds the fragment only on first creation. After recreation the FragmentManager restores
        // the existing fragment, and replacing it again would throw that one away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * The launchers are registered as fields because registerForActivityResult must be called
         * before the fragment starts. A cancelled picker returns a null URI, and nothing happens.
         */
        private val exportMarks =
            registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
                if (uri != null) exportUserMarks(uri)
            }

        private val importMarks =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) importUserMarks(uri)
            }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_settings, rootKey)
            findPreference<Preference>("pref_user_marks_export")?.setOnPreferenceClickListener {
                exportMarks.launch("user_marks.csv")
                true
            }
            findPreference<Preference>("pref_user_marks_import")?.setOnPreferenceClickListener {
                // The picker accepts files of any of these three MIME types.
                importMarks.launch(arrayOf("text/csv", "text/comma-separated-values", "text/plain"))
                true
            }
        }

        private fun exportUserMarks(uri: Uri) {
            val ctx = requireContext()
            val result = runCatching {
                // Loads from storage first so the CSV holds the saved marks. The reported count is
                // the store's total size, so 12 marks gives "Exported 12 user marks."
                UserMarksStore.load(ctx)
                val csv = UserMarksStore.exportCsv()
                ctx.contentResolver.openOutputStream(uri)!!.use { it.write(csv.toByteArray(Charsets.UTF_8)) }
                UserMarksStore.all().size
            }
            report(result, "Exported", "Export")
        }

        private fun importUserMarks(uri: Uri) {
            val ctx = requireContext()
            val result = runCatching {
                // If the resolver returns a null stream, !! throws, and runCatching turns that
                // into an "Import failed" toast like any other exception.
                val csv = ctx.contentResolver.openInputStream(uri)!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
                UserMarksStore.importCsv(csv)
                // Saves before broadcasting so receivers that reload the store see the imported
                // marks; setPackage keeps the broadcast inside this app.
                UserMarksStore.save(ctx)
                ctx.sendBroadcast(
                    Intent("com.example.uwisviewer.ACTION_USER_MARKS_CHANGED").setPackage(ctx.packageName)
                )
                UserMarksStore.all().size
            }
            report(result, "Imported", "Import")
        }

        private fun report(result: Result<Int>, done: String, what: String) {
            // Success reads "<done> <count> user marks." and failure reads "<what> failed:
            // <message>", where the message may be null.
            val text = result.fold({ "$done $it user marks." }, { "$what failed: ${it.message}" })
            Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
        }
    }
}
