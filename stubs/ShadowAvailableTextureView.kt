package com.mellabex.thermal.stubs

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for a TextureView's surface, which Robolectric never makes: the texture becomes
 * available when the view is attached to the window, and the listener hears of it.
 */
@Implements(TextureView::class)
class ShadowAvailableTextureView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView
    private var texture: SurfaceTexture? = null

    @Implementation
    fun isAvailable(): Boolean = texture != null

    @Implementation
    fun getSurfaceTexture(): SurfaceTexture? = texture

    @Implementation
    fun onAttachedToWindow() {
        reflector(TextureViewReflector::class.java, view).onAttachedToWindow()
        val st = SurfaceTexture(false).also { texture = it }
        view.surfaceTextureListener?.onSurfaceTextureAvailable(st, view.width, view.height)
    }

    @ForType(TextureView::class)
    interface TextureViewReflector {
        @Direct fun onAttachedToWindow()
    }
}
