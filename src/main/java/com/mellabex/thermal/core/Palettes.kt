/*
 * Builds each palette by linear interpolation between evenly spaced colour stops. NAMES and STOPS
 * pair up by index, so one palette index picks both the label and, through buildAll, the 256-entry
 * table.
 */
package com.mellabex.thermal.core

/** The 12 pseudo-colour palettes: 256-entry ARGB lookup tables, cold (0) to hot (255). */
object Palettes {
    val NAMES = listOf("白热", "黑热", "铁红", "彩虹", "熔岩", "北极", "医疗", "琥珀", "绿热", "红热", "蓝热", "高对比")

    // Colour stops of each palette, spread evenly over 0..255.
    private val STOPS = listOf(
        intArrayOf(0x000000, 0xFFFFFF),
        intArrayOf(0xFFFFFF, 0x000000),
        intArrayOf(0x000010, 0x2C0A8C, 0x9A0F9A, 0xE0401E, 0xFA9C00, 0xFFE760, 0xFFFFF0),
        intArrayOf(0x00007F, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000, 0xFFFFFF),
        intArrayOf(0x000000, 0x4B0C0C, 0xA01E00, 0xF06400, 0xFFC828, 0xFFFFFF),
        intArrayOf(0x000028, 0x0050B4, 0x50C8FF, 0xE6F0FF, 0xFFC864, 0xFF3C00),
        intArrayOf(0x000000, 0x0000C8, 0x00C800, 0xFFFF00, 0xFF0000, 0xFFFFFF),
        intArrayOf(0x140A00, 0x7A4A00, 0xD99A1E, 0xFFE6A0),
        intArrayOf(0x000000, 0x006400, 0x32FF32, 0xE6FFE6),
        intArrayOf(0x000000, 0x780000, 0xFF2800, 0xFFDCC8),
        intArrayOf(0x000000, 0x001E78, 0x2878FF, 0xDCF0FF),
        intArrayOf(0x000000, 0xFF00FF, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000, 0xFFFFFF),
    )

    fun buildAll(): List<IntArray> = STOPS.map { lut(it) }

    private fun lut(stops: IntArray): IntArray = IntArray(256) { i ->
        val pos = i * (stops.size - 1) / 255f
        // Capping k keeps k + 1 a valid stop at i = 255. With the 7 stops of index 2, pos is 6.0
        // there, so k = 5 and f = 1.0, which gives exactly the last stop.
        val k = pos.toInt().coerceAtMost(stops.size - 2)
        val f = pos - k
        val a = stops[k]; val b = stops[k + 1]
        // Each channel is blended on its own and truncated, and alpha is always fully opaque.
        fun mix(shift: Int) = (((a shr shift) and 0xff) * (1 - f) + ((b shr shift) and 0xff) * f).toInt()
        (0xFF shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }
}
