package com.example.uwisviewer

import com.example.uwisviewer.marks.UserMarksStore
import com.example.uwisviewer.ui.MapController

// Deletes a user mark from the long-press dialog and removes it from the map.
internal class DeleteUserMark(
    private val activity: MainActivity,
    private val controller: MapController
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        UserMarksStore.delete(id)
        UserMarksStore.save(activity)
        controller.removeUserMarkFromMap(id)
    }
}
