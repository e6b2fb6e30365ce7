/*
 * Sorts MessageSetupCodec.Message entries in ascending order of their id field.
 */
package com.example.uwisviewer.ui

import com.example.uwisviewer.wire.MessageSetupCodec

class MessagesById : Comparator<MessageSetupCodec.Message> {
    override fun compare(a: MessageSetupCodec.Message, b: MessageSetupCodec.Message) =
        compareValues(a.id, b.id)
}
