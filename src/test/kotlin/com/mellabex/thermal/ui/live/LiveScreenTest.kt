package com.mellabex.thermal.ui.live

import android.app.Application
import android.graphics.Color
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.MainActivity
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.stubs.Host
import com.mellabex.thermal.stubs.ShadowBitmapSurfaceView
import com.mellabex.thermal.stubs.SimulatedMag160c
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

/** The live tab's controls, run as a user runs them, with the simulated camera plugged in. */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val camera = SimulatedMag160c(File("src/main/assets/mag160c.ddt").readBytes(), fps = 30)
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[LiveViewModel::class.java]

    @After fun tearDown() = camera.unplug(app)

    private fun until(ms: Long = 20_000, done: () -> Boolean) = assertTrue(Host.runUntil(ms, compose, done))
    private fun shows(text: String) = until(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun streaming() {
        camera.plugIn(app)
        until { vm.state.value.centerTempC != null && vm.latestFrame != null }
    }

    @Test
    fun refusedPermissionIsShown() {
        camera.plugIn(app, grantPermission = false)
        shows("USB权限未授予")
    }

    @Test
    fun imageShowsOnTheSurface() {
        streaming()
        until(3_000) { surfaceCentre() != null && surfaceCentre() != Color.BLACK }
    }

    @Test
    fun ffcButtonRunsTheShutter() {
        streaming()
        val before = camera.commands.count { it == SimulatedMag160c.CMD_FFC }
        compose.onNodeWithText("FFC").performClick()
        var closed = false
        until(5_000) {
            closed = closed || camera.shutterClosed
            camera.commands.count { it == SimulatedMag160c.CMD_FFC } >= before + 2
        }
        assertTrue(closed)
    }

    @Test
    fun zoomCyclesOneToFour() {
        for (z in listOf(2, 3, 4, 1)) {
            compose.onNodeWithText("${if (z == 1) 4 else z - 1}×").performClick()
            shows("$z×")
        }
    }

    @Test
    fun traceButtonSwitchesTheMarks() {
        compose.onNodeWithText("追高·低").performClick()
        shows("追踪")
        assertEquals(LiveViewModel.TraceMode.NONE, vm.state.value.traceMode)
        compose.onNodeWithText("追踪").performClick()
        shows("追高·低")
    }

    @Test
    fun paletteDialogChangesTheColours() {
        streaming()
        compose.onNodeWithText(Palettes.NAMES[2]).performClick()
        shows("调色板")
        compose.onNodeWithText("5").performClick()
        shows(Palettes.NAMES[5])
        val lut = Palettes.buildAll()[5].toSet()
        until(3_000) { vm.latestFrame!!.all { it in lut } }
    }

    @Test
    fun tappingTheImageAddsAndRemovesAProbe() {
        streaming()
        val centre = compose.onRoot().fetchSemanticsNode().size.let { Offset(it.width / 2f, it.height / 2f) }
        compose.onRoot().performTouchInput { click(centre) }
        until(5_000) { vm.state.value.probes.singleOrNull()?.tempC != null }
        assertEquals(30.0, vm.state.value.probes[0].tempC!!.toDouble(), 1.0)
        compose.onRoot().performTouchInput { click(centre) }
        until(5_000) { vm.state.value.probes.isEmpty() }
    }

    private fun surfaceCentre(): Int? {
        val sv = find(compose.activity.window.decorView) ?: return null
        val bmp = Shadow.extract<ShadowBitmapSurfaceView>(sv).lastPosted() ?: return null
        return bmp.getPixel(bmp.width / 2, bmp.height / 2)
    }

    private fun find(v: View): SurfaceView? = v as? SurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
