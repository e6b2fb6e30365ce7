package com.example.uwisviewer

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric (not a test; surefire leaves it out of `mvn test`):
 *   mvn -q test -Dtest=HostRun -Dhost.seconds=30 [-Dhost.screenshot=target/host-screenshot.png]
 * It launches MainActivity, grants the permissions a user would grant, hands the intents the app sends to
 * UwisForegroundService to that service, keeps the main looper running, prints each new status line and finally
 * writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class HostRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = ServiceHost(app)
        val seconds = System.getProperty("host.seconds", "20").toLong()
        var last = ""
        host.runFor(seconds * 1000) {
            val status = activity.findViewById<TextView>(R.id.status).text.toString()
            if (status != last) println("status: $status").also { last = status }
            false
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("host.screenshot", "target/host-screenshot.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        host.stop()
    }
}
