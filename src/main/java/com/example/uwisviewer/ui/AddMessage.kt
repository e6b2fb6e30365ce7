/*
 * Takes the next free message id from the ids in raw and opens it in the fragment, or shows the
 * full-slots message when nextId returns null.
 */
package com.example.uwisviewer.ui

import com.example.uwisviewer.wire.MessageSetupCodec

internal class AddMessage(
    private val raw: List<Pair<Int, ByteArray>>,
    private val fragment: MessageSetupsDialogFragment,
) : () -> Unit {
    override fun invoke() {
        val id = MessageSetupCodec.nextId(raw.map { it.first })
        if (id == null) fragment.message("All user message slots (51–100) are in use.") else fragment.open(id)
    }
}
