package com.example.uwisviewer.wire

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

// A received alarm for the banner; lower priority = more urgent.
data class AlarmEvent(
    val alarmId: Int,
    val priority: Int,
    val title: String,
    val body: String
)

fun interface AlarmListener {
    fun onAlarm(event: AlarmEvent)
}

// Turns ALARMS_SENT packets into AlarmEvents, named from the stored message setup and the sending diver.
// Listeners are called on the main thread.
object AlarmCenter : PacketRouter.Listener {
    private val listeners = CopyOnWriteArrayList<AlarmListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var appContext: Context? = null
    private var started = false

    @Synchronized
    fun start(context: Context) {
        appContext = context.applicationContext
        if (started) return
        PacketRouter.addListener(this)
        started = true
    }

    @Synchronized
    fun stop() {
        if (!started) return
        PacketRouter.removeListener(this)
        started = false
    }

    fun addListener(l: AlarmListener) {
        listeners.addIfAbsent(l)
    }

    fun removeListener(l: AlarmListener) {
        listeners.remove(l)
    }

    // The stored message setup of an alarm, else the built-in one.
    fun messageFor(ctx: Context, alarmId: Int): MessageSetupCodec.Message? =
        SetupStore.loadAlarmPayloads(ctx).firstOrNull { it.first == alarmId }
            ?.let { runCatching { MessageSetupCodec.decode(it.second) }.getOrNull() }
            ?: MessageSetupCodec.defaults.firstOrNull { it.id == alarmId }

    override fun onAlarmSent(msg: PacketRouter.AlarmSentMsg) {
        val ctx = appContext ?: return
        val message = messageFor(ctx, msg.alarmId)
        val sender = DiverDirectory.displayName(msg.senderDiverId)
        val event = AlarmEvent(
            alarmId = msg.alarmId,
            priority = message?.priority ?: 5,
            title = "${message?.alias ?: "Alarm #${msg.alarmId}"} · $sender",
            body = message?.description ?: ""
        )
        mainHandler.post { listeners.forEach { it.onAlarm(event) } }
    }
}
