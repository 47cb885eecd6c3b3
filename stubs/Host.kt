package com.mellabex.thermal.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import java.time.Duration
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for the passing of time and the screen of a device, under Robolectric: its main
 * looper's clock moves only when told, so [runUntil] moves it along with the real time that the
 * app's worker threads see; [capture] takes a screenshot.
 */
object Host {
    /**
     * Runs the main looper in step with real time until [done] holds; false after [timeoutMs].
     * A Compose test rule's clock moves along too, so the screen's timed effects run.
     */
    fun runUntil(timeoutMs: Long, compose: ComposeTestRule? = null, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            compose?.mainClock?.advanceTimeBy(STEP_MS)
            compose?.waitForIdle()
            if (done()) return true
            Thread.sleep(STEP_MS)
        }
        return done()
    }

    private const val STEP_MS = 20L

    /** What the surfaces last showed (see [ShadowBitmapSurfaceView]) with the window's views over them, as PNG. */
    fun capture(activity: Activity, file: File): Bitmap {
        val decor = activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        // On a device a surface shows through a hole in the window, over the window's background.
        val background = decor.background
        background?.draw(canvas)
        val at = IntArray(2)
        surfaces(decor).forEach { sv ->
            val frame = Shadow.extract<ShadowBitmapSurfaceView>(sv).lastPosted() ?: return@forEach
            sv.getLocationInWindow(at)
            canvas.drawBitmap(frame, at[0].toFloat(), at[1].toFloat(), null)
        }
        decor.background = null
        decor.draw(canvas)
        decor.background = background
        file.parentFile?.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return shot
    }

    /** The SurfaceViews in [v]'s tree. */
    fun surfaces(v: View): List<SurfaceView> = when (v) {
        is SurfaceView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { surfaces(v.getChildAt(it)) }
        else -> emptyList()
    }
}
