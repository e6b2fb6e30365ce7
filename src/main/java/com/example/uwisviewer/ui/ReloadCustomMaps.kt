package com.example.uwisviewer.ui

import com.example.uwisviewer.maps.CustomMapsStore

/** Reloads the stored custom maps and redraws the list. */
internal class ReloadCustomMaps(
    private val activity: MapsSettingsActivity
) : () -> Unit {

    override fun invoke() {
        activity.list = CustomMapsStore.load(activity)
        activity.renderList()
    }
}
