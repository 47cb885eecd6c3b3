package com.mellabex.thermal.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.MainActivity
import com.mellabex.thermal.stubs.Host
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTabsTest {
    @get:Rule val compose = run {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        createAndroidComposeRule<MainActivity>()
    }

    private fun shows(text: String) = Host.runUntil(5000, compose) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openTab(name: String) {
        compose.onAllNodesWithText(name).onLast().performClick()
    }

    @Test
    fun liveTabSaysNoCameraIsConnected() {
        assertTrue(shows("未检测到热像仪"))
        assertTrue(shows("拍照"))
    }

    @Test
    fun galleryTabListsThePhotos() {
        openTab("相册")
        assertTrue(shows("媒体库 (0)"))
    }

    @Test
    fun analyzeTabListsMeasurablePhotos() {
        openTab("分析")
        assertTrue(shows("暂无可分析的照片"))
    }

    @Test
    fun settingsTabShowsSettingsAndHostList() {
        openTab("设置")
        assertTrue(shows("默认伪彩"))
        assertTrue(shows("远程主机列表"))
    }
}
