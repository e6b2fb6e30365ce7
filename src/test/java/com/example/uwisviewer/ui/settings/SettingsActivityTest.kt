/*
 * Robolectric tests for the settings screen and for user marks CSV. One test changes four
 * preferences in SettingsActivity, resumes MainActivity, and checks that autosave, the user
 * location layer, diver direction arrows and the satellite basemap took effect. The other two
 * check CSV export and import through the preference pickers, and UserMarksStore's CSV parsing and
 * sanitising.
 */
package com.example.uwisviewer.ui.settings

import android.net.Uri
import android.widget.ImageButton
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.example.uwisviewer.R
import com.example.uwisviewer.answerPicker
import com.example.uwisviewer.diverInfo
import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.onMain
import com.example.uwisviewer.wire.PacketRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The preferences live in a PreferenceFragmentCompat held in the settings container.
     */
    private fun fragment(activity: SettingsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat

    @Test
    fun settingsTakeEffectOnTheMapScreen() {
        // Autosave starts off, so a saved track later can only come from switching it on below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autosave", false).commit()
        onMain { main, host ->
            val activity = main.get()
            PacketRouter.onRawPacket(diverInfo(31, 127.25, 26.2))
            PacketRouter.onRawPacket(diverInfo(31, 127.25, 26.201))
            // Gives the two fixes time to be processed before leaving the map screen.
            host.runFor(300)
            activity.findViewById<ImageButton>(R.id.btnSettings).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            // Pausing and stopping the main activity mirrors the settings activity being started
            // in front of it.
            main.pause().stop()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
            val prefs = fragment(settings.get())
            listOf("pref_autosave", "pref_show_user_location", "pref_show_diver_direction").forEach {
                // Clicking each switch preference toggles it: autosave on, user location hidden,
                // diver direction shown, as the assertions below check.
                prefs.findPreference<Preference>(it)!!.performClick()
            }
            prefs.findPreference<ListPreference>("pref_map_basemap_mode")!!.apply {
                // The list's own dialog is bypassed, but the change listener still runs first and
                // the value is set only if it accepts.
                if (callChangeListener("satellite")) value = "satellite"
            }
            settings.pause().stop().destroy()
            main.restart().resume()

            // The style is read once the main activity has resumed with the new settings.
            val style = activity.mapObj!!.style!!
            val tracks = File(app.filesDir, "tracks")
            fun trackSaved() = tracks.listFiles { f -> f.name.endsWith("_diver31.geojson") }?.isNotEmpty() == true
            fun arrows() = style.getSourceAs<GeoJsonSource>("uwis-heading-acoustic")?.featureCollection?.features()?.size
            // Waits for the autosaved diver 31 track and for one heading arrow; the asserts that
            // follow check each one.
            host.runFor(10_000) { trackSaved() && arrows() == 1 }
            assertEquals("none", style.getLayer("uwis-user-loc-fill")?.visibility?.value)
            assertEquals("visible", style.getLayer("sat-xyz-lyr")?.visibility?.value)
            assertEquals(1, arrows())
            assertTrue("autosave switched on saves the track", trackSaved())
        }
    }

    @Test
    fun exportsAndImportsUserMarksAsCsv() {
        // The second mark has a tiny negative latitude and null name, note and depth, which all
        // have to survive the round trip.
        val marks = listOf(UserMark(1, 127.25, 26.2, "Reef", "coral", 12.5), UserMark(2, 127.3, -0.00001, null, null, null))
        UserMarksStore.load(app)
        marks.forEach(UserMarksStore::upsert)
        UserMarksStore.save(app)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val csv = File(app.cacheDir, "marks.csv")
        fragment(activity).findPreference<Preference>("pref_user_marks_export")!!.performClick()
        answerPicker(activity, Uri.fromFile(csv))
        // The file holds a header line plus one line per mark, so two marks give 3 lines.
        assertEquals(3, csv.readLines().size)
        assertEquals("Exported 2 user marks.", ShadowToast.getTextOfLatestToast())

        // Deleting mark 1 before importing shows that the import brings it back.
        UserMarksStore.delete(1)
        UserMarksStore.save(app)
        fragment(activity).findPreference<Preference>("pref_user_marks_import")!!.performClick()
        answerPicker(activity, Uri.fromFile(csv))
        // Reloading from disk proves the import was saved, not only held in memory.
        UserMarksStore.load(app)
        assertEquals(marks, UserMarksStore.all())
        // The import also announces the change by broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.example.uwisviewer.ACTION_USER_MARKS_CHANGED" })
    }

    @Test
    fun csvImportReadsOtherColumnOrdersAndSkipsBadRows() {
        // Semicolon separators, decimal commas and this column order are all read; the Broken row
        // and the blank line give no marks, and a trailing empty depth with CR reads as null.
        UserMarksStore.importCsv("name;latitude;longitude;depth_m\nBuoy;26,5;127,5;3,5\nBroken;x;127\n\nAnchor;26.6;127.6;\r\n")
        assertEquals(listOf(UserMark(1, 127.5, 26.5, "Buoy", null, 3.5), UserMark(3, 127.6, 26.6, "Anchor", null, null)),
            UserMarksStore.all())
        // Buoy and Anchor came out as ids 1 and 3, and the next free id is one past the highest.
        assertEquals(4, UserMarksStore.newId())
        UserMarksStore.upsert(UserMark(4, 127.0, 26.0, "a,b", "line1\nline2", null))
        UserMarksStore.importCsv(UserMarksStore.exportCsv())
        // Through export and import, the comma in the name turns into an underscore and the
        // newline in the note into a space.
        assertEquals(UserMark(4, 127.0, 26.0, "a_b", "line1 line2", null), UserMarksStore.get(4))
    }
}
