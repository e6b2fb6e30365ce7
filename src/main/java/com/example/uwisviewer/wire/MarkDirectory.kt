package com.example.uwisviewer.wire

import java.util.concurrent.ConcurrentHashMap

// Static and dynamic marks of the current setup read (mark id → setup), filled by SetupSyncManager.
object MarkDirectory {
    private val staticMarks = ConcurrentHashMap<Int, PacketRouter.StaticMarkSetup>()
    private val dynamicMarks = ConcurrentHashMap<Int, PacketRouter.DynamicMarkSetup>()

    fun putStatic(mark: PacketRouter.StaticMarkSetup) {
        staticMarks[mark.id] = mark
    }

    fun putDynamic(mark: PacketRouter.DynamicMarkSetup) {
        dynamicMarks[mark.id] = mark
    }

    fun clearAll() {
        staticMarks.clear()
        dynamicMarks.clear()
    }
}
