package com.mellabex.thermal.stubs

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.MainActivity
import com.mellabex.thermal.ui.live.LiveViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The start: runs MainActivity under Robolectric, the app's host here, and writes screenshots
 * to target/screens/: the live tab with no camera, then with the simulated camera plugged in,
 * and, after a photo is taken, the other tabs. The app's log goes to standard output.
 * Run it with `mvn -B -ntp test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class Launcher {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val camera = SimulatedMag160c(File("src/main/assets/mag160c.ddt").readBytes())

    @get:Rule val compose = run {
        ShadowLog.stream = System.out
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        createAndroidComposeRule<MainActivity>()
    }

    @Test
    fun start() {
        val out = File("target/screens")
        val live = ViewModelProvider(compose.activity)[LiveViewModel::class.java]
        check(Host.runUntil(10_000, compose) { live.state.value.status == "no_device" }) { "no start: " + live.state.value }
        Host.capture(compose.activity, File(out, "0-live-no-camera.png"))
        // The camera is plugged in; the app connects on the attach broadcast.
        camera.plugIn(app)
        check(Host.runUntil(30_000, compose) { live.state.value.centerTempC != null }) { "no live image: " + live.state.value }
        Host.runUntil(500, compose) { false }
        Host.capture(compose.activity, File(out, "1-live.png"))
        live.capturePhoto(compose.activity)
        listOf("相册" to "2-gallery", "分析" to "3-analyze", "设置" to "4-settings").forEach { (tab, name) ->
            // The bottom bar's item is the last node with the tab's name (the live tab has a 相册 button too).
            compose.onAllNodesWithText(tab).onLast().performClick()
            Host.runUntil(1500, compose) { false }
            Host.capture(compose.activity, File(out, "$name.png"))
        }
        camera.unplug(app)
        println("screenshots written to ${out.absolutePath}")
    }
}
