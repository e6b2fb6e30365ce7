package com.example.uwisviewer.export

/** The device-log items collected in this app session (filled from the export adapter's threads). */
object DeviceLogStore {
    private val items = ArrayList<DeviceLogExporter.ExportLogItem>()

    @Synchronized
    fun add(item: DeviceLogExporter.ExportLogItem) {
        items.add(item)
    }

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun all(): List<DeviceLogExporter.ExportLogItem> = items.toList()

    @Synchronized
    fun clear() {
        items.clear()
    }
}
