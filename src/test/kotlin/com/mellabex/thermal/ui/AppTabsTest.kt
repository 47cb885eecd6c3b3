/*
 * Opens each bottom tab of the running app with no camera plugged in and waits for a text that
 * only that screen shows.
 */
package com.mellabex.thermal.ui

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTabsTest : AppScreenTest() {
    @Test
    fun liveTabSaysNoCameraIsConnected() {
        // Also shows that the capture button is present while no camera is connected.
        shows("未检测到热像仪")
        shows("拍照")
    }

    @Test
    fun galleryTabListsThePhotos() {
        openTab("相册")
        shows("媒体库 (0)")
    }

    @Test
    fun analyzeTabListsMeasurablePhotos() {
        openTab("分析")
        shows("暂无可分析的照片")
    }

    @Test
    fun settingsTabShowsSettingsAndHostList() {
        openTab("设置")
        shows("默认伪彩")
        shows("远程主机列表")
    }
}
