package com.mellabex.thermal.core

/**
 * Temperature conversion from raw sensor counts, using the lookup tables in [OfficialTables].
 */
object TempMath {

    private val T2E = OfficialTables.T2E
    private val T2E274 = OfficialTables.T2E274

    private const val COUNTS_OFFSET = 5797
    private const val T2E_OFFSET = 150_000

    /** Raw sensor counts -> temperature value via interpolation in the T2E table. */
    fun countsToTempMc(counts: Int): Int {
        // Three counts per step minus a fixed offset, clamped so small or negative counts fall
        // into the first table interval.
        val x = (counts.toLong() * 3 - COUNTS_OFFSET).coerceAtLeast(0L)
        // Binary search for the last table entry <= x.
        var lo = 0
        var hi = 645
        while (lo < hi) {
            // Mid rounds up so `lo = mid` always advances; rounding down would loop forever once
            // hi = lo + 1.
            val mid = (lo + hi + 1) shr 1
            if (T2E[mid] <= x) lo = mid else hi = mid - 1
        }
        // Capped at 644 so `index + 1` stays within the 646 searched entries.
        val index = lo.coerceAtMost(644)
        val d = x - T2E[index]
        val dW = (T2E[index + 1] - T2E[index]).toLong()
        val recip = if (dW != 0L) (dW / 2 + (1L shl 24)) / dW else 0L   // rounded 2^24 / dW
        // Fraction in 1/4096 steps, e.g. dW=100, d=50: recip=167772, u=2047.
        val u = (recip * d) shr 12
        val fp = index.toLong() shl 12
        return (u + fp - T2E_OFFSET).toInt()
    }

    /** Convert a little-endian uint16 frame payload (default 160x120) to a temperature map. */
    fun tempMapFromPixels(pixels: ByteArray, w: Int = 160, h: Int = 120): IntArray {
        val out = IntArray(minOf(w * h, pixels.size / 2))
        for (i in out.indices) {
            val lo = pixels[2 * i].toInt() and 0xFF
            val hi = pixels[2 * i + 1].toInt() and 0xFF
            out[i] = countsToTempMc(hi shl 8 or lo)  // little-endian uint16 sample
        }
        return out
    }

    /** Linear interpolation in the T2E274 table (entries every 8192 units, input offset by 50000). */
    fun t2eInterp(value: Int): Int {
        val v = 50_000 + value
        // Clamping keeps idx+1 valid; out-of-range inputs extrapolate along the end segment.
        var idx = v shr 13
        if (idx < 0) {
            idx = 0
        } else if (idx > T2E274.size - 2) {
            idx = T2E274.size - 2
        }
        val t0 = T2E274[idx]
        val t1 = T2E274[idx + 1]
        val d = v - (idx shl 13)
        val prod = (t1 - t0) * d
        var interp = prod shr 13
        // Round a negative quotient toward zero.
        if (interp < 0 && (prod and 0x1fff) != 0) {
            // `shr` floors, so a negative quotient is stepped up to truncate toward zero.
            interp++
        }
        return t0 + interp
    }
}
