package com.example.uwisviewer.wire

import java.util.concurrent.ConcurrentHashMap

// Diver id → alias / unit serial from the DIVER_SETUP packets; written on the packet thread, read on the UI thread.
object DiverDirectory {
    private val aliases = ConcurrentHashMap<Int, String>()
    private val serials = ConcurrentHashMap<Int, String>()

    fun clear() {
        aliases.clear()
        serials.clear()
    }

    fun setAlias(diverId: Int, alias: String?) {
        if (alias.isNullOrBlank()) aliases.remove(diverId) else aliases[diverId] = alias
    }

    fun setUnitSerial(diverId: Int, serial: String?) {
        if (serial.isNullOrBlank()) serials.remove(diverId) else serials[diverId] = serial
    }

    fun getAlias(diverId: Int): String? = aliases[diverId]

    fun getUnitSerial(diverId: Int): String? = serials[diverId]

    fun displayName(diverId: Int): String = getAlias(diverId) ?: "Diver #$diverId"
}
