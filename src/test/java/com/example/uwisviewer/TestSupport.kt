package com.example.uwisviewer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** A UWIS packet as UWIS Main sends it (header of PacketRouter, checksum over bytes 4..end). */
fun uwisPacket(type: Int, payload: ByteArray): ByteArray {
    // Header: checksum int, int 1, int 0, payload length as a short, a zero byte and the type
    // byte; 16 bytes before the payload.
    val p = ByteBuffer.allocate(16 + payload.size).putInt(0).putInt(1).putInt(0)
        .putShort(payload.size.toShort()).put(0).put(type.toByte()).put(payload).array()
    // Sum of unsigned bytes from index 4 on, written over the first int; an empty type-1 packet
    // sums to 1 + 1 = 2.
    return p.also { ByteBuffer.wrap(it).putInt(0, (4 until it.size).sumOf { i -> it[i].toInt() and 0xFF }) }
}

/** DIVER_INFO; connection status 0x07 = acoustic fix, 0x80 = surface GPS, others = no valid fix. */
fun diverInfo(id: Int, lon: Double, lat: Double, depthCm: Int = 500, conn: Int = 0x07): ByteArray = uwisPacket(
    1, ByteBuffer.allocate(16).putInt(Math.round(lon * 1e7).toInt()).putInt(Math.round(lat * 1e7).toInt())
        .putShort(depthCm.toShort()).putShort(90).putShort(0).put(id.toByte()).put(conn.toByte()).array()
)

/** Answers the document picker the activity launched last with the file Uri [uri]. */
fun answerPicker(activity: Activity, uri: Uri) {
    // Robolectric's own file descriptors need java.io opened to it; a plain stream stands for the provider's.
    shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(uri.path) }
    // The picker must already have been launched, or there is no request to answer.
    val request = shadowOf(activity).nextStartedActivityForResult
    // Answers with the request's own intent so the result reaches the launcher that asked.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Runs [block] on a started map screen whose service intents [ServiceHost] delivers, then stops the service and
 * destroys the screen (an earlier test's map screen or service must not be listening in the next test).
 */
fun onMain(block: (ActivityController<MainActivity>, ServiceHost) -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    // Granted before the screen is built, so no permission request interrupts setup.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = ServiceHost(app)
    try {
        // Waits up to 10 s for the controller and a loaded style before the test body runs.
        assertTrue(host.runFor(10_000) { main.get().controller != null && main.get().mapObj?.style != null })
        block(main, host)
    } finally {
        // Runs even when the block fails; the service stops before the screen is destroyed.
        host.stop()
        main.destroyFromAnyState()
    }
}

/** Pauses, stops and destroys the screen from the state a test left it in. */
fun ActivityController<out ComponentActivity>.destroyFromAnyState() {
    // The state is read once; RESUMED gets pause, stop and destroy, CREATED only destroy,
    // DESTROYED nothing.
    val state = get().lifecycle.currentState
    if (state.isAtLeast(Lifecycle.State.RESUMED)) pause()
    if (state.isAtLeast(Lifecycle.State.STARTED)) stop()
    if (state.isAtLeast(Lifecycle.State.CREATED)) destroy()
}
