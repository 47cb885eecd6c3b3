package com.mellabex.thermal.core

import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Radiance tables of the temperature conversion. Each entry is the 8–14 µm band radiance of a
 * black body (Planck's law) in the units TempMath compares against (3·counts − 5797), scaled so
 * that 25 °C reads 8000 counts.
 */
object OfficialTables {
    private const val COUNTS_25C = 8000
    // Declared before the tables, whose initialisers read it.
    private val scale = (3.0 * COUNTS_25C - 5797) / bandRadiance(298.15)

    /** Index i = temperature i·4096 − 150000 m°C. */
    val T2E: IntArray = IntArray(646) { curve(it * 4096 - 150_000) }

    /** Index i = temperature i·8192 − 50000 m°C (TempMath.t2eInterp). */
    val T2E274: IntArray = IntArray(274) { curve(it * 8192 - 50_000) }

    /** The default palette, index 2 of [Palettes]. */
    val PALETTE256_ARGB: IntArray = Palettes.buildAll()[2]

    private fun curve(tempMc: Int): Int = (bandRadiance(tempMc / 1000.0 + 273.15) * scale).roundToInt()

    /** Integral of Planck's spectral radiance over 8..14 µm (Simpson's rule), W/(m²·sr). */
    private fun bandRadiance(kelvin: Double): Double {
        val n = 60
        val step = 6.0 / n
        var sum = 0.0
        for (i in 0..n) {
            val um = 8.0 + i * step
            val weight = if (i == 0 || i == n) 1.0 else if (i % 2 == 1) 4.0 else 2.0
            sum += weight * 1.191042e8 / (um * um * um * um * um) / (exp(14387.77 / (um * kelvin)) - 1.0)
        }
        return sum * step / 3.0
    }
}
