package com.mellabex.thermal.ui.live

import android.Manifest
import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.MainActivity
import com.mellabex.thermal.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The PiP camera overlay of the live tab, on the host's stand-in back camera. */
@RunWith(RobolectricTestRunner::class)
class PipTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[LiveViewModel::class.java]

    private fun until(ms: Long = 5_000, done: () -> Boolean) = assertTrue(Host.runUntil(ms, compose, done))

    /** Centre of the overlay box, which starts at the top right below the tool bar (see PipOverlay). */
    private fun pipCentre(): Offset {
        val d = compose.activity.resources.displayMetrics.density
        val w = compose.onRoot().fetchSemanticsNode().size.width
        return Offset(w - (32 + 128 - 64) * d, vm.uiTopPx + 48 * d)
    }

    @Test
    fun pipShowsTheBackCameraAndIsMovedResizedAndClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("画中画").performClick()
        until { vm.state.value.pipOn }
        until { ShadowLog.getLogsForTag("MAG160C/pip").any { it.msg == "repeating preview started" } }
        val start = pipCentre()
        compose.onRoot().performTouchInput { swipe(start, start + Offset(-100f, 120f), 300) }
        until { vm.state.value.pipXf < 1f && vm.state.value.pipYf > 0f }
        // The box followed the finger.
        compose.onRoot().performTouchInput { click(start + Offset(-100f, 120f)) }
        until { vm.state.value.pipSizeIndex == 2 }
        compose.onRoot().performTouchInput { doubleClick(start + Offset(-100f, 120f)) }
        until { !vm.state.value.pipOn }
        assertEquals(2, vm.state.value.pipSizeIndex)
    }

    @Test
    fun withoutPermissionThePermissionIsAsked() {
        compose.onNodeWithText("画中画").performClick()
        Host.runUntil(300, compose) { false }
        assertFalse(vm.state.value.pipOn)
        assertTrue(Manifest.permission.CAMERA in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }
}
