/*
 * Surface callbacks start and stop a render thread that redraws about every 33 ms. Each pass
 * clears to black, fits the 320x240 frame into the area between the view model's top and bottom
 * insets, and draws it rotated, mirrored and cropped about the fit centre. It then turns sensor
 * positions into screen points with probeToScreen for the marks, and adds a palette bar. The
 * state, frame and insets are all read from the view model on each pass.
 */
package com.mellabex.thermal.ui.live

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.media.MarkerPainter
import com.mellabex.thermal.ui.DeviceOrientation
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 实时画面渲染：相机推流时在 SurfaceView 的独立线程上绘制 [LiveViewModel.latestFrame]（旋转、镜像、变焦，
 * 与 [ImageTransform] 的换算一致），并叠加中心温度、按追踪模式的最高/最低温标记、测温点与颜色条；
 * 未推流时为黑屏。
 */
class LiveRenderer(
    private val surfaceView: SurfaceView,
    private val vm: LiveViewModel,
) : SurfaceHolder.Callback, Runnable {

    /**
     * The UI thread's callbacks set this flag and the render loop reads it, hence the atomic.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null
    private val density = surfaceView.resources.displayMetrics.density
    /**
     * One bitmap is reused on every pass and refilled from latestFrame with a stride of 320.
     */
    private val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 14f * density
        setShadowLayer(3f * density, 0f, 0f, Color.BLACK)
    }
    private val barPaint = Paint()
    /**
     * The value -1 forces the first build. The cache means buildAll, which builds every table,
     * runs only when the palette index changes.
     */
    private var lutIndex = -1
    private var lut = IntArray(256)

    fun attach() {
        surfaceView.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        running.set(true)
        thread = Thread(this, "live-render").apply { start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        running.set(false)
        // This waits up to 200 ms for the loop to see running = false; one pass plus the 33 ms
        // sleep normally fits.
        thread?.join(200)
        thread = null
    }

    override fun run() {
        val holder = surfaceView.holder
        while (running.get()) {
            // lockCanvas can return null when the surface is not ready; that pass skips drawing
            // but still sleeps.
            val canvas = holder.lockCanvas()
            if (canvas != null) {
                // The finally block posts the canvas even if drawing throws, so the surface is
                // never left locked.
                try { drawFrame(canvas) } finally { holder.unlockCanvasAndPost(canvas) }
            }
            try { Thread.sleep(33) } catch (_: InterruptedException) {}
        }
    }

    private fun drawFrame(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        val st = vm.state.value
        if (!st.streaming) return
        val frame = vm.latestFrame ?: return
        val params = vm.imageParams()
        val top = vm.uiTopPx.toFloat()
        // The image is fitted only into the height left between the top bar and the bottom inset.
        val availH = canvas.height - vm.uiBottomPx - top
        if (availH <= 0f) return
        val fit = ImageTransform.fit(0f, top, canvas.width.toFloat(), availH, params.rotDeg)

        // The zoom crop is centred, so flipping the cropped image equals cropping the flipped one.
        bitmap.setPixels(frame, 0, 320, 0, 0, 320, 240)
        val crop = ImageTransform.cropForZoom(st.zoom)
        // The crop fractions are mapped to sensor pixels; for example {0.25, 0.25, 0.75, 0.75}
        // gives Rect(80, 60, 240, 180).
        val src = Rect((crop[0] * 320).toInt(), (crop[1] * 240).toInt(), (crop[2] * 320).toInt(), (crop[3] * 240).toInt())
        val swapped = ImageTransform.swapped(params.rotDeg)
        // At 90° or 270°, the unrotated destination rect swaps width and height, so after rotation
        // it fills fit.
        val ww = if (swapped) fit.height else fit.width
        val hh = if (swapped) fit.width else fit.height
        canvas.save()
        canvas.rotate(params.rotDeg.toFloat(), fit.cx, fit.cy)
        // Because scale is called after rotate, the bitmap is mirrored first and then rotated,
        // both about the fit centre.
        canvas.scale(if (params.flipH) -1f else 1f, if (params.flipV) -1f else 1f, fit.cx, fit.cy)
        canvas.drawBitmap(bitmap, src, RectF(fit.cx - ww / 2f, fit.cy - hh / 2f, fit.cx + ww / 2f, fit.cy + hh / 2f), paint)
        canvas.restore()

        val marks = ArrayList<MarkerPainter.Mark>()
        // Positions are on a 160-wide grid, so (80, 60) is its centre. maxPos 1234, for example,
        // gives x = 114 and y = 7.
        st.centerTempC?.let { marks += mark(80, 60, "中心", it, Color.YELLOW) }
        if (st.traceMode.showsMax && st.maxPos >= 0 && st.maxTempC != null) marks += mark(st.maxPos % 160, st.maxPos / 160, "MAX", st.maxTempC, Color.RED)
        if (st.traceMode.showsMin && st.minPos >= 0 && st.minTempC != null) marks += mark(st.minPos % 160, st.minPos / 160, "MIN", st.minTempC, Color.CYAN)
        for (p in st.probes) p.tempC?.let { marks += mark(p.x, p.y, p.label, it, null) }
        // Mark sizes scale with the fitted image's longer side over 320, and the negated device
        // rotation is passed along.
        MarkerPainter.draw(canvas, marks, canvas.width.toFloat(), canvas.height.toFloat(),
            maxOf(fit.width, fit.height) / 320f, -DeviceOrientation.deg.value.toFloat())
        drawColorBar(canvas, fit, st)
    }

    private fun mark(x: Int, y: Int, label: String, tempC: Float, tint: Int?): MarkerPainter.Mark {
        val s = vm.probeToScreen(x, y)
        return MarkerPainter.Mark(s[0], s[1], label, tempC, tint)
    }

    /** Palette bar at the image's right edge, hottest at the top, with the frame's max and min. */
    private fun drawColorBar(canvas: Canvas, fit: ImageTransform.Fit, st: LiveViewModel.LiveState) {
        // The bar is skipped unless both the maximum and the minimum are known.
        val maxT = st.maxTempC ?: return
        val minT = st.minTempC ?: return
        if (lutIndex != st.paletteIndex) { lut = Palettes.buildAll()[st.paletteIndex]; lutIndex = st.paletteIndex }
        val barW = 14f * density
        val barH = fit.height * 0.6f
        val left = fit.right - barW - 10f * density
        val barTop = fit.top + (fit.height - barH) / 2f
        for (i in 0 until 64) {
            // Band 0 takes lut[255] and band 63 takes lut[0]. The extra 0.5 px overlaps each band
            // with the next to avoid seams.
            barPaint.color = lut[255 - i * 255 / 63]
            canvas.drawRect(left, barTop + i * barH / 64, left + barW, barTop + (i + 1) * barH / 64 + 0.5f, barPaint)
        }
        val maxStr = "%.1f".format(maxT)
        val minStr = "%.1f".format(minT)
        // Both labels are right-aligned to the bar's right edge, the maximum above the bar and the
        // minimum below it.
        canvas.drawText(maxStr, left + barW - textPaint.measureText(maxStr), barTop - 6f * density, textPaint)
        canvas.drawText(minStr, left + barW - textPaint.measureText(minStr), barTop + barH + textPaint.textSize + 4f * density, textPaint)
    }
}
