/*
 * Drives the 设置 tab and checks each change in two places. One is the stored values, read back
 * through a new AppSettings instance; the other is the live view model or CloudClient that the
 * setting feeds. Sliders are set with the SetProgress semantics action, found by their index among
 * all nodes that have it. press scrolls a node into view before clicking it.
 */
package com.mellabex.thermal.ui.settings

import com.mellabex.thermal.ui.AppScreenTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.mellabex.thermal.cloud.CloudClient
import com.mellabex.thermal.ui.live.LiveViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : AppScreenTest() {
    /**
     * The index counts every node in the tree that has SetProgress; in the alarm test, index 2 is
     * the third such node once the dialog is open.
     */
    private fun slide(index: Int, to: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun settingsAreKeptAndReachTheLiveView() {
        openTab("设置")
        press("彩虹")
        press("追高")
        // Sets the enhance level to 16.
        slide(0, 16f)
        // The chips scroll sideways in their row; the page is scrolled past the row by the row below it.
        compose.onNodeWithText("水平镜像").performScrollTo()
        compose.onNodeWithText("90°").performClick()
        press("水平镜像")
        val stored = AppSettings(app)
        // Pressing 彩虹 stores palette index 3.
        assertEquals(3, stored.defaultPaletteIndex)
        assertEquals(LiveViewModel.TraceMode.MAX, stored.traceMode)
        assertEquals(16, stored.enhanceLevel)
        assertEquals(90, stored.imageRotateDeg)
        assertTrue(stored.imageFlipH)
        openTab("实时")
        until { live.state.value.paletteIndex == 3 && live.state.value.traceMode == LiveViewModel.TraceMode.MAX }
        assertEquals(90, live.userRotateDeg)
        assertTrue(live.flipH)
        assertEquals(16, live.enhanceLevel)
        // After a restart the live view starts from the stored values.
        ImageOrientationSettings.publish(0, false, false, 2, LiveViewModel.TraceMode.BOTH, 0)
        compose.activityRule.scenario.recreate()
        until { live.userRotateDeg == 90 && live.state.value.paletteIndex == 3 }
    }

    @Test
    fun alarmTemperatureThroughItsDialog() {
        openTab("设置")
        press("修改")
        // 36.66 is shown rounded to 36.7 and stored in tenths as 367.
        slide(2, 36.66f)
        shows("超过 36.7℃ 报警")
        compose.onNodeWithText("确定").performClick()
        shows("报警温度 36.7℃")
        assertEquals(367, AppSettings(app).alarmTempC)
    }

    @Test
    fun cloudOptInSetsTheClient() {
        openTab("设置")
        // Cloud use is off until the opt-in is pressed.
        assertFalse(CloudClient.enabled)
        press("允许云协作")
        assertTrue(CloudClient.enabled)
        assertTrue(AppSettings(app).cloudEnabled)
    }

    @Test
    fun remoteHostIsRefusedWhileNoCameraStreams() {
        openTab("设置")
        press("远程主机（向局域网推送画面）")
        // With no camera streaming, the switch is refused with this text and the host stays
        // stopped.
        shows("请先连接热像仪再开启远程主机")
        assertFalse(live.isRemoteHostRunning())
    }
}
