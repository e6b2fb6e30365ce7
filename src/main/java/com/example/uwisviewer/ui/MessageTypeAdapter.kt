/*
 * Styles each row of a single-choice string list with a dark background, white text, a check mark
 * tinted with the fragment's yellow colour, and a minimum height taken from the fragment's dp
 * helper.
 */
package com.example.uwisviewer.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

class MessageTypeAdapter internal constructor(
    private val fragment: MessageSetupsDialogFragment,
    context: Context,
    list: List<String>,
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super.getView may hand back the recycled convertView, so every attribute is set again on
        // each call, not only when a row is created.
        val view = super.getView(position, convertView, parent)
        view.setBackgroundColor(Color.rgb(8, 30, 42))
        view.minimumHeight = fragment.dp(56)
        (view as? CheckedTextView)?.apply {
            setTextColor(Color.WHITE)
            checkMarkTintList = ColorStateList.valueOf(fragment.yellow)
        }
        return view
    }
}
