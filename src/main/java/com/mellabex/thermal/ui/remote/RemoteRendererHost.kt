/*
 * Runs a drawing loop on its own thread for as long as the SurfaceView's surface exists:
 * surfaceCreated starts the thread, and surfaceDestroyed stops it and waits briefly for it to end.
 * On each pass it locks the canvas and copies the view model's latest frame into a fixed 320×240
 * bitmap, flipping it if needed. It then fits the bitmap between the top and bottom UI bars,
 * rotates it and applies any zoom crop. After that it draws the palette bar, the centre
 * temperature and the max/min markers, then sleeps about 33 ms. All geometry comes from
 * ImageTransform, and the view model state is read fresh on every frame. Text is turned against
 * the device rotation and kept inside the image using the half extents of its rotated box.
 */
package com.mellabex.thermal.ui.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.ui.DeviceOrientation
import com.mellabex.thermal.ui.live.ImageTransform

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 观看端渲染宿主：绑到 [SurfaceView]，在独立画面线程上绘制 [RemoteViewerViewModel]
 * 接收到的帧，并叠加颜色条、中心温度 OSD 与最高/最低温位置标记。
 * 几何变换全部复用 [ImageTransform]。
 */
class RemoteRendererHost(
    private val surfaceView: SurfaceView,
    private val vm: RemoteViewerViewModel,
) : SurfaceHolder.Callback, Runnable {

    /**
     * Written by the surface callbacks and polled by the render thread, so clearing it ends the
     * loop after the current pass.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    /**
     * Scales the dp-style sizes below; for example, with density 2, a text size of 15f becomes 30
     * px.
     */
    private val density = surfaceView.resources.displayMetrics.density
    // 320×240 帧位图
    private val bitmap = Bitmap.createBitmap(
        320,
        240,
        Bitmap.Config.ARGB_8888,
    )
    /**
     * Bitmap filtering smooths the small bitmap when it is scaled up to screen size.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    // 颜色条 / 测温 OSD 用较大字
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        typeface = Typeface.SANS_SERIF
        textSize = 15f * density
        setShadowLayer(3f * density, 0f, 0f, Color.BLACK)
    }
    /**
     * Set by drawFrame on each pass; drawColorBar and drawOsd position themselves from it, so they
     * must run after it in the same frame.
     */
    private val viewport = RectF()

    // 文字随设备方向反向旋转
    private val textRot: Float get() = -DeviceOrientation.deg.value.toFloat()

    /** 挂载到 SurfaceView */
    fun attach() {
        // Nothing is drawn until the surface is created and surfaceCreated starts the thread.
        surfaceView.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        running.set(true)
        thread = Thread(this, "remote-render").apply { start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        running.set(false)
        // Waits at most 200 ms; the loop sleeps 33 ms per pass, so it normally notices the cleared
        // flag within that time.
        thread?.join(200)
        thread = null
    }

    override fun run() {
        val holder = surfaceView.holder
        while (running.get()) {
            val canvas = holder.lockCanvas()
            // A null canvas means the surface could not be locked, so the loop tries again at once
            // without sleeping.
            if (canvas == null) continue
            // The finally block posts the canvas even if drawing throws; otherwise the surface
            // would stay locked.
            try { drawFrame(canvas) } finally { holder.unlockCanvasAndPost(canvas) }
            try { Thread.sleep(33) } catch (_: InterruptedException) {} // ~30fps
        }
    }

    private fun drawFrame(canvas: Canvas) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        canvas.drawColor(Color.BLACK)
        // With no frame received yet, the view stays black.
        val frame = vm.latestFrame ?: return

        // 图像只占顶/底条之间的空间
        val vTop = vm.uiTopPx
        val vBottom = h - vm.uiBottomPx
        val availW = w
        val availH = vBottom - vTop
        // If the bars take up all of the height, only the black background is shown.
        if (availH <= 0f) return

        // 取图像变换参数
        val params = vm.imageParams()

        // 帧像素 → Bitmap（按翻转参数）
        setFramePixels(frame, params)

        // 在可用区域内计算图像矩形
        val v = ImageTransform.fit(0f, vTop, availW, availH, params.rotDeg)
        viewport.set(v.left, v.top, v.right, v.bottom)

        // 数字变焦：复用 ImageTransform.cropForZoom
        val st = vm.state.value
        val crop = ImageTransform.cropForZoom(st.zoom)
        // Cuts a centred source rectangle from the crop fractions; for example, [0.25, 0.25, 0.75,
        // 0.75] gives sw 160 and sh 120, which is Rect(80, 60, 240, 180). A zoom of 1 or less
        // draws the whole bitmap.
        val srcRect = if (st.zoom > 1) {
            val sw = (320 * (crop[2] - crop[0])).toInt()
            val sh = (240 * (crop[3] - crop[1])).toInt()
            Rect(160 - sw / 2, 120 - sh / 2, sw / 2 + 160, sh / 2 + 120)
        } else null

        // 90/270 旋转时宽高互换
        val swapped = ImageTransform.swapped(params.rotDeg)
        val ww: Float; val hh: Float
        // The bitmap is drawn into an unrotated box and then turned about v's centre. For 90° or
        // 270°, a 600×800 area gets an 800×600 box, which fills the area once rotated.
        if (swapped) { ww = v.height; hh = v.width } else { ww = v.width; hh = v.height }

        canvas.save()
        canvas.rotate(params.rotDeg.toFloat(), v.cx, v.cy)
        val dst = RectF(v.cx - ww / 2f, v.cy - hh / 2f, v.cx + ww / 2f, v.cy + hh / 2f)
        if (srcRect != null) canvas.drawBitmap(bitmap, srcRect, dst, paint)
        else canvas.drawBitmap(bitmap, null, dst, paint)
        canvas.restore()

        // Drawn after restore, so the bar and the OSD are not affected by the image rotation.
        drawColorBar(canvas, vm.state.value)
        drawOsd(canvas, vm.state.value)
    }

    /** 按翻转参数把接收到的帧写入 [bitmap]。 */
    private fun setFramePixels(frame: IntArray, p: ImageTransform.Params) {
        // Without flips, the frame goes straight into the bitmap with no copy.
        if (!p.flipH && !p.flipV) {
            bitmap.setPixels(frame, 0, 320, 0, 0, 320, 240)
            return
        }
        val n = 320 * 240
        // Flipping writes into a new array, so the received frame is left unchanged.
        val out = IntArray(n)
        for (y in 0 until 240) {
            // With flipV, output row 0 reads source row 239; with flipH, output column 0 reads
            // source column 319.
            val sy = if (p.flipV) 239 - y else y
            val srcRow = sy * 320
            val dstRow = y * 320
            if (!p.flipH) {
                System.arraycopy(frame, srcRow, out, dstRow, 320)
            } else {
                for (x in 0 until 320) {
                    out[dstRow + x] = frame[srcRow + 319 - x]
                }
            }
        }
        bitmap.setPixels(out, 0, 320, 0, 0, 320, 240)
    }

    private fun drawColorBar(canvas: Canvas, st: RemoteViewerViewModel.State) {
        // The bar is drawn only when both the max and min temperatures are known.
        val maxT = st.maxTempC ?: return
        val minT = st.minTempC ?: return
        // Palettes.buildAll() is called on every draw, and the result is indexed by the state's
        // palette index.
        val lut = Palettes.buildAll()[st.paletteIndex]
        val barW = 20f * density
        val barH = viewport.height() * 0.8f
        val left = viewport.right - barW - 12f * density
        val top = viewport.top + (viewport.height() - barH) / 2f
        val seg = Paint()
        val steps = 96
        for (i in 0 until steps) {
            // The top of the bar uses index 255 and the bottom uses 0; for example, i=0 gives 255,
            // i=48 gives 127 and i=95 gives 0.
            val idx = 255 - (i * 255 / (steps - 1))
            seg.color = lut[idx]
            val y0 = top + i * barH / steps
            val y1 = top + (i + 1) * barH / steps
            // Each segment reaches half a pixel into the next, so fractional edges leave no gaps.
            canvas.drawRect(left, y0, left + barW, y1 + 0.5f, seg)
        }
        // 颜色条两端最高/最低温文字（随设备方向旋转）
        textPaint.color = 0xFFFFFFFF.toInt()
        val maxStr = "%.1f".format(maxT)
        val minStr = "%.1f".format(minT)
        val cx = left + barW / 2f
        val gap = 8f * density
        val maxHalf = gripTextHalf(maxStr); val minHalf = gripTextHalf(minStr)
        // The labels sit centred above and below the bar, pushed out by their rotated half height
        // so they clear it at any device rotation.
        drawGripText(canvas, maxStr, cx, top - gap - maxHalf[1])
        drawGripText(canvas, minStr, cx, top + barH + gap + minHalf[1])
    }

    private fun drawOsd(canvas: Canvas, st: RemoteViewerViewModel.State) {
        textPaint.color = 0xFFFFFFFF.toInt()
        val ox = viewport.left + 12f * density
        val oy = viewport.top + textPaint.textSize + 10f * density
        // 左上角中心点温度
        st.centerTempC?.let {
            val s = "中心 %.1f℃".format(it)
            val half = gripTextHalf(s)
            // Centres the text half its width to the right of ox, but caps it so the right edge
            // stays 4dp inside the viewport; ny keeps the top edge at least 4dp below the viewport
            // top.
            val nx = (ox + half[0]).coerceAtMost(viewport.right - half[0] - 4f * density)
            val ny = (oy - textPaint.textSize / 2f).coerceAtLeast(viewport.top + half[1] + 4f * density)
            drawGripText(canvas, s, nx, ny)
        }
        val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            setShadowLayer(3f * density, 0f, 0f, Color.BLACK)
        }
        // 最高/最低温位置标记：空心环 + 实心点
        if (st.maxTraceOn) {
            if (st.maxPos >= 0 && st.maxTempC != null) {
                // The position is split into x = maxPos % 160 and y = maxPos / 160, so 325 gives
                // (5, 2); a negative value means there is no marker.
                val s = probeToScreen(st.maxPos % 160, st.maxPos / 160)
                marker.style = Paint.Style.STROKE; marker.strokeWidth = 2.5f * density
                canvas.drawCircle(s[0], s[1], 9f * density, marker)
                marker.style = Paint.Style.FILL
                canvas.drawCircle(s[0], s[1], 4.5f * density, marker)
            }
            if (st.minPos >= 0 && st.minTempC != null) {
                val s = probeToScreen(st.minPos % 160, st.minPos / 160)
                marker.style = Paint.Style.STROKE; marker.strokeWidth = 2.5f * density
                canvas.drawCircle(s[0], s[1], 9f * density, marker)
                marker.style = Paint.Style.FILL
                canvas.drawCircle(s[0], s[1], 4.5f * density, marker)
            }
        }
    }

    // 旋转后文字包围盒半宽/半高（用于边界钳位）
    private fun gripTextHalf(text: String): FloatArray {
        val fm = textPaint.fontMetrics
        // The text height runs from ascent to descent, before the rotation is applied.
        return ImageTransform.rotatedBoxHalfExtents(textPaint.measureText(text), fm.descent - fm.ascent, textRot)
    }

    // 以 (cx,cy) 为中心按 textRot 旋转绘制文字
    private fun drawGripText(canvas: Canvas, text: String, cx: Float, cy: Float) {
        val w = textPaint.measureText(text)
        val fm = textPaint.fontMetrics
        canvas.save()
        canvas.rotate(textRot, cx, cy)
        // Moving the baseline by -(ascent+descent)/2 centres the text box on cy; for example,
        // ascent -24 and descent 6 put the baseline at cy+9.
        canvas.drawText(text, cx - w / 2f, cy - (fm.ascent + fm.descent) / 2f, textPaint)
        canvas.restore()
    }

    /**
     * 把传感器像素位置映射到当前屏幕坐标。
     */
    private fun probeToScreen(sensorX: Int, sensorY: Int): FloatArray {
        // Rebuilds the same fit and zoom crop as drawFrame, but from the view model's view size
        // instead of the canvas size; each extent is held at no less than 1.
        val w = vm.uiViewW.coerceAtLeast(1f)
        val avail = (vm.uiViewH - vm.uiTopPx - vm.uiBottomPx).coerceAtLeast(1f)
        val params = vm.imageParams()
        val ia = ImageTransform.fit(0f, vm.uiTopPx, w, avail, params.rotDeg)
        val crop = ImageTransform.cropForZoom(vm.state.value.zoom)
        return ImageTransform.sensorToScreen(sensorX.toFloat(), sensorY.toFloat(), params, ia, crop)
    }
}
