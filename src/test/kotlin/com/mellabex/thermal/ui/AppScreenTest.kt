package com.mellabex.thermal.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.MainActivity
import com.mellabex.thermal.stubs.Host
import com.mellabex.thermal.stubs.ShadowBitmapSurfaceView
import com.mellabex.thermal.stubs.SimulatedMag160c
import com.mellabex.thermal.ui.live.LiveViewModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** What the screen tests share: the app started as MainActivity, and the simulated camera when a test plugs it in. */
abstract class AppScreenTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val compose = run {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        createAndroidComposeRule<MainActivity>()
    }
    protected val live get() = ViewModelProvider(compose.activity)[LiveViewModel::class.java]

    private val cameraOnce = lazy { SimulatedMag160c(File("src/main/assets/mag160c.ddt").readBytes(), fps = 30) }
    protected val camera by cameraOnce

    @After fun unplugCamera() { if (cameraOnce.isInitialized()) camera.unplug(app) }

    /** Runs the host until [done] holds, failing after [ms]. */
    protected fun until(ms: Long = 20_000, done: () -> Boolean) = assertTrue(Host.runUntil(ms, compose, done))
    protected fun shows(text: String) = until(8_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** The bottom bar's item is the last node with the tab's name (the live tab has a 相册 button too). */
    protected fun openTab(name: String) { compose.onAllNodesWithText(name).onLast().performClick(); Host.runUntil(300, compose) { false } }

    /** The shown SurfaceView's stand-in surface, or null while none is shown. */
    protected fun surface(): ShadowBitmapSurfaceView? = Host.surfaces(compose.activity.window.decorView).firstOrNull()?.let { Shadow.extract(it) }

    /** Plugs the camera in and waits for the live image and its temperatures. */
    protected fun streaming() {
        camera.plugIn(app)
        until { live.state.value.centerTempC != null && live.latestFrame != null }
    }
}
