package com.example.uwisviewer.net

import android.Manifest
import android.view.View
import android.widget.TextView
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.ServiceHost
import com.example.uwismain.UwisMainStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AuthAndAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val radio = ServiceRadio(app)
    private val unit = UwisMainStandIn(password = ServiceRadio.PASSWORD).also { it.start() }
    private val auth = app.getSharedPreferences("uwis_auth_prefs", 0)
    private var screen: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        host.stop()
        unit.close()
    }

    @Test
    fun authenticationKeepsMainsAnswer() {
        radio.send()
        assertTrue(host.runFor(5_000) { radio.rxCount > 0 })
        UwisForegroundService.authenticate(app, "shark")
        assertTrue(host.runFor(3_000) { radio.has("AUTH_FAILED") })
        assertFalse(auth.getBoolean("auth_success", true))
        UwisForegroundService.authenticate(app, ServiceRadio.PASSWORD)
        assertTrue(host.runFor(3_000) { radio.has("AUTH_OK") })
        assertTrue(auth.getBoolean("auth_success", false))
    }

    @Test
    fun alarmRequestAfterAuthReachesDiversAndShowsTheBanner() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()
        assertTrue(host.runFor(8_000) { radio.rxCount > 0 })
        assertEquals("AUTH_REQUIRED", activity.sendRequestAlarm(1, listOf(2), false).exceptionOrNull()?.message)
        UwisForegroundService.authenticate(app, ServiceRadio.PASSWORD)
        assertTrue(host.runFor(3_000) { auth.getBoolean("auth_success", false) })
        assertTrue(activity.sendRequestAlarm(1, listOf(2), false).isSuccess)
        val banner = activity.findViewById<TextView>(R.id.alarmBanner)
        assertTrue(host.runFor(5_000) { banner.visibility == View.VISIBLE })
        assertTrue(banner.text.startsWith("SOS") && banner.text.endsWith(": Emergency (SOS)"))
        assertTrue(radio.has("Alarm request acknowledged"))
    }
}
