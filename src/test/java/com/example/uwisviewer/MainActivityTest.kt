package com.example.uwisviewer

import android.Manifest
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheMapScreenWithControllerStatusLineAndButtons() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        val host = ServiceHost(app)
        val status = activity.findViewById<TextView>(R.id.status)
        assertTrue(host.runFor(5_000) { activity.controller != null && status.text.contains("Waiting for UDP packets") })

        val map = activity.mapObj!!
        val zoom = map.cameraPosition.zoom
        activity.findViewById<Button>(R.id.btnZoomIn).performClick()
        assertTrue(map.cameraPosition.zoom > zoom)
        activity.findViewById<Button>(R.id.btnSync).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("syncDialog"))
        screen.pause().stop().destroy()
        host.stop()
    }
}
