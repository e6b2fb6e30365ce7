package com.example.uwisviewer

import com.example.uwisviewer.marks.UserMark
import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.ui.MapController

// Saves a user mark from the long-press dialog and shows it on the map.
internal class SaveUserMark(
    private val activity: MainActivity,
    private val controller: MapController
) : (UserMark) -> Unit {
    override fun invoke(m: UserMark) {
        UserMarksStore.upsert(m)
        UserMarksStore.save(activity)
        controller.updateUserMarkOnMap(m)
    }
}
