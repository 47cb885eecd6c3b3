package com.mellabex.thermal.core

/**
 * Detail enhancement: adds the NUC counts' high-pass (count minus its 3x3 mean), scaled from
 * the display window's [gain] counts onto 256 gray levels, to the gray image.
 */
class DetailEnhance(private val w: Int, private val h: Int) {
    private val detail = IntArray(w * h)

    /** Sharpens [gray] in place; [strength] 0..256 (256 = the full high-pass). */
    fun enhance(nuc: IntArray, gray: ByteArray, strength: Int, gain: Int) {
        if (strength <= 0 || gain <= 0) return
        for (y in 0 until h) for (x in 0 until w) {
            var sum = 0; var n = 0
            for (dy in -1..1) for (dx in -1..1) {
                val yy = y + dy; val xx = x + dx
                if (yy in 0 until h && xx in 0 until w) { sum += nuc[yy * w + xx]; n++ }
            }
            detail[y * w + x] = nuc[y * w + x] - sum / n
        }
        for (i in 0 until w * h) {
            val d = (detail[i].toLong() * 255 * strength / gain / 256).toInt()
            gray[i] = ((gray[i].toInt() and 0xff) + d).coerceIn(0, 255).toByte()
        }
    }
}
