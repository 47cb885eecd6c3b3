/*
 * Tests the picture-in-picture overlay of the live tab on the back camera that HostApplication
 * registers. It covers switching the overlay on with and without the CAMERA permission, dragging
 * it, resizing it with a tap and closing it with a double tap. Touch positions are computed in
 * pixels from the display density and live.uiTopPx. Progress is read from live.state and from the
 * ShadowLog tag MAG160C/pip.
 */
package com.mellabex.thermal.ui.live

import com.mellabex.thermal.ui.AppScreenTest
import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.mellabex.thermal.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The PiP camera overlay of the live tab, on the host's stand-in back camera. */
@RunWith(RobolectricTestRunner::class)
class PipTest : AppScreenTest() {
    /** Centre of the overlay box, which starts at the top right below the tool bar (see PipOverlay). */
    private fun pipCentre(): Offset {
        val d = compose.activity.resources.displayMetrics.density
        val w = compose.onRoot().fetchSemanticsNode().size.width
        // x is the width less 96 dp, and y is 48 dp below uiTopPx; at density 2 and a width of 720
        // px, x is 720 − 192 = 528.
        return Offset(w - (32 + 128 - 64) * d, live.uiTopPx + 48 * d)
    }

    @Test
    fun pipShowsTheBackCameraAndIsMovedResizedAndClosed() {
        // The permission is granted before the press so the preview can start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("画中画").performClick()
        until { live.state.value.pipOn }
        // The log line shows the camera preview is running before any gesture is made.
        until { ShadowLog.getLogsForTag("MAG160C/pip").any { it.msg == "repeating preview started" } }
        val start = pipCentre()
        // A 300 ms drag that moves the box 100 px left and 120 px down.
        compose.onRoot().performTouchInput { swipe(start, start + Offset(-100f, 120f), 300) }
        // The position fractions must move off 1 and 0.
        until { live.state.value.pipXf < 1f && live.state.value.pipYf > 0f }
        // The box followed the finger.
        compose.onRoot().performTouchInput { click(start + Offset(-100f, 120f)) }
        // A single tap on the box at its new place sets size index 2.
        until { live.state.value.pipSizeIndex == 2 }
        compose.onRoot().performTouchInput { doubleClick(start + Offset(-100f, 120f)) }
        until { !live.state.value.pipOn }
        // Closing the overlay keeps the chosen size.
        assertEquals(2, live.state.value.pipSizeIndex)
    }

    @Test
    fun withoutPermissionThePermissionIsAsked() {
        compose.onNodeWithText("画中画").performClick()
        // Runs 300 ms with no condition, and the overlay must still be off afterwards.
        Host.runUntil(300, compose) { false }
        assertFalse(live.state.value.pipOn)
        // The activity's last permission request must include CAMERA.
        assertTrue(Manifest.permission.CAMERA in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
    }
}
