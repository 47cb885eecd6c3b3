/*
 * Prepares logging first, then adjusts the window for full-screen display, and only after that
 * attaches the Compose tree as the activity's content.
 */
package com.mellabex.thermal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.mellabex.thermal.media.DebugLog
import com.mellabex.thermal.ui.AppRoot

/**
 * 单 Activity 入口：初始化运行日志，启用边到边，隐藏状态栏后挂载 Compose 界面。
 */
class MainActivity : ComponentActivity() {
    /**
     * Runs on every creation, including recreation, so logging setup, a new log file and the
     * window changes are repeated each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 尽早初始化运行日志
        DebugLog.init(applicationContext)
        // 打开本次启动的日志文件
        DebugLog.startFile(applicationContext)
        // Android 11+ (API 30) 才启用边到边，失败时忽略
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // runCatching discards any exception from enableEdgeToEdge, so startup still reaches
            // hideStatusBar and setContent; below API 30 the call is skipped.
            runCatching { enableEdgeToEdge() }
        }
        hideStatusBar()
        setContent { AppRoot() }
    }

    /** 隐藏状态栏（API 30 以下：全屏 UI flag；API 30+：WindowInsetsController） */
    private fun hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController = window.insetsController
            // insetsController can be null; then the status bar stays visible and the swipe
            // behavior is not set.
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars())
                // 滑动时临时显示状态栏，随后自动收起（沉浸式）
                insetsController.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // IMMERSIVE_STICKY rehides the bar after a swipe, and the LAYOUT flags let content
            // extend under the status bar area.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }
}
