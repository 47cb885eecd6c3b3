package com.mellabex.thermal.ui.live

import kotlin.math.cos
import kotlin.math.sin

/**
 * Image display transform calculator.
 *
 * Sensor 160×120 coordinates ↔ screen (the rotated "view" frame, 4:3) ↔ zoom-crop UV.
 *
 * Order: sensor→UV (flip)→(zoom crop)→(rotation)→screen.
 * For 90/270 rotations the unrotated face has width and height swapped.
 */
object ImageTransform {

    const val SENSOR_W = 160
    const val SENSOR_H = 120

    /** The fixed rotation (90°) that [params] always adds to the user rotation. */
    const val LOCKED_ROT_DEG = 90

    /**
     * Transform parameters: the user rotation plus [LOCKED_ROT_DEG], normalised to 0..359.
     */
    fun params(userRotateDeg: Int = 0, flipH: Boolean = false, flipV: Boolean = false) =
        Params((((userRotateDeg + LOCKED_ROT_DEG) % 360) + 360) % 360, flipH, flipV)

    /** Rotation angle and horizontal/vertical flip. */
    data class Params(val rotDeg: Int, val flipH: Boolean, val flipV: Boolean)

    /** Whether the rotation swaps width and height (90/270). */
    fun swapped(rotDeg: Int) = rotDeg % 180 != 0

    /** Aspect ratio after rotation: 0/180 = 4:3, 90/270 = 3:4. */
    fun screenAspect(rotDeg: Int) = if (swapped(rotDeg)) SENSOR_H / SENSOR_W.toFloat() else SENSOR_W / SENSOR_H.toFloat()

    /**
     * Fits the rotated aspect ratio as large as possible into the available area, centred (no cropping).
     */
    fun fit(availLeft: Float, availTop: Float, availW: Float, availH: Float, rotDeg: Int): Fit {
        val aspect = screenAspect(rotDeg)
        var w = availW
        // With rot 0, aspect 4/3 and 800×400 available, h=600 overflows. So h becomes 400, w
        // becomes 533.3, and left gains 133.3.
        var h = w / aspect
        if (h > availH) { h = availH; w = h * aspect }
        return Fit(availLeft + (availW - w) / 2f, availTop + (availH - h) / 2f, w, h)
    }

    /** The visible normalised rectangle of the unrotated face (UV) for a zoom factor: [x0,y0,x1,y1]. */
    fun cropForZoom(zoom: Int): FloatArray {
        if (zoom <= 1) return floatArrayOf(0f, 0f, 1f, 1f)
        // zoom 2 gives m=0.25, so the visible window is [0.25..0.75] on each axis.
        val m = (1f - 1f / zoom) / 2f
        return floatArrayOf(m, m, 1f - m, 1f - m)
    }

    /**
     * Sensor coordinates → screen px: pixel-centre UV → flip → relative to the zoom window (0..1)
     * → unrotated face pixels → rotation about the centre. No clamping.
     */
    fun sensorToScreen(sx: Float, sy: Float, p: Params, fit: Fit, crop: FloatArray): FloatArray {
        // The +0.5 targets pixel centres: sx=0 gives 1/320 and sx=159 gives 319/320.
        var u = (sx + 0.5f) / SENSOR_W
        var v = (sy + 0.5f) / SENSOR_H
        if (p.flipH) u = 1f - u
        if (p.flipV) v = 1f - v
        // fit is the rotated frame. The unrotated face swaps width and height so it fills fit
        // after a 90/270 turn.
        val (spreadW, spreadH) = spreadSize(fit, p.rotDeg)
        val vx = (u - crop[0]) / (crop[2] - crop[0])
        val vy = (v - crop[1]) / (crop[3] - crop[1])
        val opx = fit.cx - spreadW / 2f + spreadW * vx
        val opy = fit.cy - spreadH / 2f + spreadH * vy
        return rotate(opx, opy, fit.cx, fit.cy, p.rotDeg.toFloat())
    }

    /**
     * Screen px → sensor coordinates, the inverse of [sensorToScreen]: unrotate → zoom window → flip.
     * null outside the shown area or the sensor range.
     */
    fun screenToSensor(x: Float, y: Float, p: Params, fit: Fit, crop: FloatArray): Pair<Int, Int>? {
        // Steps run in reverse of sensorToScreen: unrotate, uncrop, unflip.
        val un = rotate(x, y, fit.cx, fit.cy, (-p.rotDeg).toFloat())
        val (spreadW, spreadH) = spreadSize(fit, p.rotDeg)
        val vx = (un[0] - (fit.cx - spreadW / 2f)) / spreadW
        val vy = (un[1] - (fit.cy - spreadH / 2f)) / spreadH
        if (vx < 0f || vx > 1f || vy < 0f || vy > 1f) return null
        var u = crop[0] + (crop[2] - crop[0]) * vx
        var v = crop[1] + (crop[3] - crop[1]) * vy
        if (p.flipH) u = 1f - u
        if (p.flipV) v = 1f - v
        val sx = (u * SENSOR_W).toInt()
        val sy = (v * SENSOR_H).toInt()
        // vx=1 can give u=1, which makes sx=160. This range check rejects that edge.
        return if (sx in 0 until SENSOR_W && sy in 0 until SENSOR_H) sx to sy else null
    }

    /** Size of the unrotated face: for rot 90/270, the visible size with width and height swapped. */
    private fun spreadSize(fit: Fit, rotDeg: Int): FloatArray =
        if (swapped(rotDeg)) floatArrayOf(fit.height, fit.width) else floatArrayOf(fit.width, fit.height)

    /** Rotates by deg about the centre (cx,cy). */
    private fun rotate(x: Float, y: Float, cx: Float, cy: Float, deg: Float): FloatArray {
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        val dx = x - cx; val dy = y - cy
        return floatArrayOf(cx + dx * c - dy * s, cy + dx * s + dy * c)
    }

    /**
     * Half extents (halfW, halfH) of the axis-aligned box around a textW×textH text box rotated by
     * `textRotDeg`. Unrotated text (0°) gives its own half extents.
     */
    fun rotatedBoxHalfExtents(textW: Float, textH: Float, textRotDeg: Float): FloatArray {
        val r = Math.toRadians(textRotDeg.toDouble())
        // abs() makes ±deg give the same box. At 90° the halves swap to (textH/2, textW/2).
        val c = kotlin.math.abs(cos(r)).toFloat()
        val s = kotlin.math.abs(sin(r)).toFloat()
        return floatArrayOf((textW * c + textH * s) / 2f, (textW * s + textH * c) / 2f)
    }

    class Fit(val left: Float, val top: Float, val width: Float, val height: Float) {
        val cx get() = left + width / 2f; val cy get() = top + height / 2f
        val right get() = left + width; val bottom get() = top + height
    }
}
