package com.example.uwisviewer

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.example.uwisviewer.net.UwisForegroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The host's part that Robolectric leaves out: hands the intents the app starts UwisForegroundService with to the
 * service (Robolectric only records them), and keeps the main looper running in real time.
 */
class ServiceHost(private val app: Application) {
    /**
     * One service instance takes every start until it stops itself.
     */
    private var controller: ServiceController<UwisForegroundService>? = null
    private var startId = 0
    val service: UwisForegroundService? get() = controller?.get()

    fun deliver() {
        while (true) {
            // Each call takes the next recorded intent off the queue, so each is handed over once.
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            // Intents for other services are dropped.
            if (intent.component?.className != UwisForegroundService::class.java.name) continue
            // The first intent creates the service, and later intents reuse it.
            val c = controller ?: Robolectric.buildService(UwisForegroundService::class.java, intent).create()
                .also { controller = it }
            // startId counts up across starts, as the system's does.
            c.withIntent(intent).startCommand(0, ++startId)
            // After stopSelf the service is destroyed, so the next intent creates a fresh one.
            if (shadowOf(c.get()).isStoppedBySelf) {
                c.destroy()
                controller = null
            }
        }
    }

    /** Runs the main looper for [ms] of real time, delivering service intents, until [until] holds. */
    fun runFor(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return true
            Thread.sleep(20)
        }
        // Checks once more after the time has run out.
        return until()
    }

    fun stop() {
        controller?.destroy()
        controller = null
    }
}
