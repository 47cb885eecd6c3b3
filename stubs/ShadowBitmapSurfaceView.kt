package com.mellabex.thermal.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArraySet
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for the display surface of a SurfaceView, which Robolectric lacks: the surface is
 * created as soon as a callback is added, lockCanvas hands out a canvas on a bitmap of the
 * view's size, and the last posted bitmap is kept so a screenshot can show it.
 */
@Implements(SurfaceView::class)
class ShadowBitmapSurfaceView : ShadowSurfaceView() {
    @RealObject private lateinit var view: SurfaceView
    private val holder by lazy { BitmapHolder(view) }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    fun onDetachedFromWindow() {
        holder.destroy()
        reflector(SurfaceViewReflector::class.java, view).onDetachedFromWindow()
    }

    /** The last frame drawn on this surface, or null before the first. */
    fun lastPosted(): Bitmap? = holder.lastPosted()
    /** What draws on this surface. */
    fun callbacks(): Set<SurfaceHolder.Callback> = holder.callbacks

    @ForType(SurfaceView::class)
    interface SurfaceViewReflector {
        @Direct fun onDetachedFromWindow()
    }

    class BitmapHolder(private val view: SurfaceView) : SurfaceHolder {
        val callbacks = CopyOnWriteArraySet<SurfaceHolder.Callback>()
        private var bitmap: Bitmap? = null
        private var posted: Bitmap? = null

        override fun addCallback(callback: SurfaceHolder.Callback) {
            if (callbacks.add(callback)) callback.surfaceCreated(this)
        }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks.remove(callback) }
        fun destroy() { callbacks.forEach { it.surfaceDestroyed(this) }; callbacks.clear() }

        @Synchronized override fun lockCanvas(): Canvas? {
            val w = view.width; val h = view.height
            if (w <= 0 || h <= 0) return null
            val b = bitmap?.takeIf { it.width == w && it.height == h } ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap = b
            return Canvas(b)
        }
        override fun lockCanvas(dirty: Rect?): Canvas? = lockCanvas()
        @Synchronized override fun unlockCanvasAndPost(canvas: Canvas) { posted = bitmap?.copy(Bitmap.Config.ARGB_8888, false) }
        @Synchronized fun lastPosted(): Bitmap? = posted

        override fun isCreating() = false
        override fun setType(type: Int) = Unit
        override fun setFixedSize(width: Int, height: Int) = Unit
        override fun setSizeFromLayout() = Unit
        override fun setFormat(format: Int) = Unit
        override fun setKeepScreenOn(screenOn: Boolean) = Unit
        override fun getSurfaceFrame() = Rect(0, 0, view.width, view.height)
        override fun getSurface(): Surface? = null
    }
}
