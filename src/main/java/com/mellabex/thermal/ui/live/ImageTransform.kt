package com.mellabex.thermal.ui.live

import kotlin.math.cos
import kotlin.math.sin

/**
 * 이미지 표시 변환 계산기.
 *
 * 센서 160×120 좌표 ↔ 화면(회전 적용된 "보기" 프레임, 4:3) ↔ 줌 크롭 UV 변환.
 *
 * 순서: 센서→UV(반전)→(줌 크롭)→(회전)→화면.
 * 90/270 회전일 때는 회전 전 면의 너비·높이를 교환해 계산한다.
 */
object ImageTransform {

    const val SENSOR_W = 160
    const val SENSOR_H = 120

    /** [params]가 사용자 회전각에 항상 더하는 고정 회전량(=90°). */
    const val LOCKED_ROT_DEG = 90

    /**
     * 사용자 회전각에 [LOCKED_ROT_DEG]를 더해 0..359로 정규화한 변환 파라미터.
     */
    fun params(userRotateDeg: Int = 0, flipH: Boolean = false, flipV: Boolean = false) =
        Params((((userRotateDeg + LOCKED_ROT_DEG) % 360) + 360) % 360, flipH, flipV)

    /** 회전각과 좌우/상하 반전 파라미터. */
    data class Params(val rotDeg: Int, val flipH: Boolean, val flipV: Boolean)

    /** 가로·세로가 교환되는 회전인가(90/270). */
    fun swapped(rotDeg: Int) = rotDeg % 180 != 0

    /** 화면비(회전 반영): 0/180=4:3, 90/270=3:4. */
    fun screenAspect(rotDeg: Int) = if (swapped(rotDeg)) SENSOR_H / SENSOR_W.toFloat() else SENSOR_W / SENSOR_H.toFloat()

    /**
     * 가용 영역 안에 회전 반영 화면비를 유지하며 최대 크기로 맞추고 가운데 정렬한다(잘림 없음).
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

    /** 줌 배율에 대한 회전 전 면(UV)의 정규화 가시 사각형 — [x0,y0,x1,y1]. */
    fun cropForZoom(zoom: Int): FloatArray {
        if (zoom <= 1) return floatArrayOf(0f, 0f, 1f, 1f)
        // zoom 2 gives m=0.25, so the visible window is [0.25..0.75] on each axis.
        val m = (1f - 1f / zoom) / 2f
        return floatArrayOf(m, m, 1f - m, 1f - m)
    }

    /**
     * 센서 좌표 → 화면 px. 픽셀 중심 정규화(UV) → 반전 → 줌 가시영역 상대(0..1)
     * → 회전 전 면 픽셀 → 중심 기준 회전. clamp 없음.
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
     * 화면 px → 센서 좌표. 역회전 → 가시영역 → 반전 순으로 [sensorToScreen]의 역변환을 수행한다.
     * 표시 영역이나 센서 범위를 벗어나면 null.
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

    /** 회전 전 면 치수 — rot 90/270은 보이는 면 치수의 너비·높이 교환. */
    private fun spreadSize(fit: Fit, rotDeg: Int): FloatArray =
        if (swapped(rotDeg)) floatArrayOf(fit.height, fit.width) else floatArrayOf(fit.width, fit.height)

    /** 중심 (cx,cy) 기준 deg 회전. */
    private fun rotate(x: Float, y: Float, cx: Float, cy: Float, deg: Float): FloatArray {
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        val dx = x - cx; val dy = y - cy
        return floatArrayOf(cx + dx * c - dy * s, cy + dx * s + dy * c)
    }

    /**
     * `textRotDeg`만큼 회전된 텍스트 박스(textW×textH)를 감싸는 축 정렬 상자의 반치수 (halfW, halfH).
     * 회전하지 않은 글자(0°)는 자기 반치수가 된다.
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
