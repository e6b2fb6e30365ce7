/*
 * Runs at most one setup-read session at a time against PacketRouter. startIfNeeded claims the
 * session slot under the manager's lock, clears the shared lists, arms two timeouts, registers the
 * Session as a router listener and only then calls the starter. The Session adds incoming setups
 * to the manager's lists and forwards them to the Callback. It ends through finish, which runs
 * once, frees the slot and reports onFinish.
 */
package com.example.uwisviewer.wire

import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule

/**
 * One setup-read session: START_SETUP, MASTER, DIVER…, marks, ALARM…, FINISH_SETUP as PacketRouter decodes them.
 * It only collects and reports (the service stores the payloads). onStart comes on the caller's thread,
 * the other callbacks on the packet or timer thread.
 */
class SetupSyncManager {

    interface Callback {
        fun onStart()
        fun onMasterSetup(info: PacketRouter.MasterSetup)
        fun onProgress(diversCollected: Int, diversTotal: Int?)
        fun onDiverSetup(item: PacketRouter.DiverSetup)
        fun onStaticMarkSetup(item: PacketRouter.StaticMarkSetup)
        fun onAlarmSetup(item: PacketRouter.AlarmSetup)
        fun onFinish(success: Boolean, reason: String?)
        fun onError(msg: String)
    }

    /**
     * Both delays count from startIfNeeded, for example firstPacketMs 3000 and totalMs 30000.
     */
    data class Timeouts(val firstPacketMs: Long, val totalMs: Long)

    /**
     * Copy-on-write lists let the packet thread append while other threads take snapshots through
     * the current* getters. The snapshots reflect the latest session.
     */
    private val divers = CopyOnWriteArrayList<PacketRouter.DiverSetup>()
    private val staticMarks = CopyOnWriteArrayList<PacketRouter.StaticMarkSetup>()
    private val alarms = CopyOnWriteArrayList<PacketRouter.AlarmSetup>()
    private var session: Session? = null

    fun currentStaticMarks(): List<PacketRouter.StaticMarkSetup> = staticMarks.toList()
    fun currentAlarms(): List<PacketRouter.AlarmSetup> = alarms.toList()
    fun currentDivers(): List<PacketRouter.DiverSetup> = divers.toList()

    /** Starts a session unless one is running (then false). [starter] asks the unit to send its setups. */
    fun startIfNeeded(starter: () -> Unit, cb: Callback, timeouts: Timeouts): Boolean {
        val s = synchronized(this) {
            // This return leaves startIfNeeded itself from inside the inline synchronized block,
            // and the running session is left untouched.
            if (session != null) return false
            Session(cb).also { session = it }
        }
        divers.clear()
        staticMarks.clear()
        alarms.clear()
        cb.onStart()
        // Fails only if no setup packet of any kind has arrived by then. After the first packet,
        // only the total timeout still applies.
        s.timer.schedule(timeouts.firstPacketMs) {
            if (!s.gotPacket) s.finish(false, "no setup packet within ${timeouts.firstPacketMs} ms")
        }
        // Fires even while packets keep arriving. It is a no-op if finish already ran, because
        // finish cancels the timer.
        s.timer.schedule(timeouts.totalMs) {
            s.finish(false, "setup read not finished within ${timeouts.totalMs} ms")
        }
        // Registered before starter runs, so a reply that arrives at once is not missed.
        PacketRouter.addListener(s)
        try {
            starter()
        } catch (e: Exception) {
            cb.onError("setup request failed: ${e.message}")
            s.finish(false, e.message)
        }
        return true
    }

    private inner class Session(val cb: Callback) : PacketRouter.Listener {
        /**
         * A daemon timer does not keep the JVM alive. One timer serves both timeouts of this
         * session.
         */
        val timer = Timer("SetupSync", true)
        @Volatile var gotPacket = false
        @Volatile private var diversTotal: Int? = null
        private val done = AtomicBoolean(false)

        override fun onStartSetup() {
            gotPacket = true
        }

        override fun onMasterSetup(info: PacketRouter.MasterSetup) {
            gotPacket = true
            // Until the master setup arrives the total is null, so progress is reported as (n,
            // null). With numDivers 4, progress then goes (0, 4), (1, 4) and so on.
            diversTotal = info.model.numDivers
            cb.onMasterSetup(info)
            cb.onProgress(divers.size, diversTotal)
        }

        override fun onDiverSetup(info: PacketRouter.DiverSetup) {
            gotPacket = true
            divers.add(info)
            cb.onDiverSetup(info)
            cb.onProgress(divers.size, diversTotal)
        }

        override fun onStaticMarkSetup(info: PacketRouter.StaticMarkSetup) {
            gotPacket = true
            staticMarks.add(info)
            MarkDirectory.putStatic(info)
            cb.onStaticMarkSetup(info)
        }

        /**
         * Dynamic marks go only to MarkDirectory; they are neither listed nor forwarded.
         */
        override fun onDynamicMarkSetup(info: PacketRouter.DynamicMarkSetup) {
            gotPacket = true
            MarkDirectory.putDynamic(info)
        }

        override fun onAlarmSetup(info: PacketRouter.AlarmSetup) {
            gotPacket = true
            alarms.add(info)
            cb.onAlarmSetup(info)
        }

        override fun onFinishSetup() {
            gotPacket = true
            finish(true, null)
        }

        fun finish(success: Boolean, reason: String?) {
            // The finish packet, either timeout and a starter failure can race. compareAndSet lets
            // only the first caller through, so onFinish is delivered once.
            if (!done.compareAndSet(false, true)) return
            timer.cancel()
            PacketRouter.removeListener(this)
            // Uses the manager's lock, the same one startIfNeeded uses, so a new session can start
            // only after this one has cleared the slot.
            synchronized(this@SetupSyncManager) { session = null }
            cb.onFinish(success, reason)
        }
    }
}
