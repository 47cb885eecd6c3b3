/*
 * Converts raw sensor counts into pixel temperatures in milli-degrees Celsius, using integer
 * interpolation over the T2E curve. parseBasePara2 and parseDdtTail decode calibration records
 * from byte payloads and return null when any check fails. Their results feed bandMap,
 * meanTemperature and temperature. For a pixel, temperature maps counts through a band to a base
 * temperature and shifts it by a radiance offset built from the sensor delta and the AT
 * correction. It then round-trips through e2t and ie2t to apply the emissivity correction. The
 * only shared state is the immutable curve and its precomputed reciprocal slopes.
 */
package com.mellabex.thermal.core

import com.mellabex.thermal.usb.MagProtocol
import kotlin.math.abs

/**
 * OfficialTemp.kt —— 官方测温算法的 Kotlin 实现（纯函数，可离线测试）。
 *
 * 基于 T2E 曲线做辐射量与温度（m°C）之间的互相换算，
 * `temperature(...)` 计算单像素温度，`temperatureOrNull` 在参数不全时返回 null。
 */
object OfficialTemp {

    // --- AT_Para（base2 包载）---
    class AtPara(
        val atZeroErrorPoint: Int,   // base2[40..44] Int
        val atErrorSlope: Float,     // base2[44..48] Float
        val fpaTempFix: Int,         // base2[14..16] Short
        val baselineAcc: Int = 1     // base2[0..4] Int，1..64 的 2 的幂，否则取 1
    )

    fun parseBasePara2(payload: ByteArray): AtPara? {
        if (payload.size < 52) return null
        val fpaFix = MagProtocol.u16(payload, 14).toShort().toInt()
        val zero = MagProtocol.u32(payload, 40)
        val slope = Float.fromBits(MagProtocol.u32(payload, 44))
        /**
         * The explicit NaN test is needed because abs(NaN) > 1 is false.
         */
        if (slope == 0f || slope.isNaN() || abs(slope) > 1.0f) return null
        var acc = MagProtocol.u32(payload, 0)
        /**
         * A value that is not a power of two in 1..64 becomes 1; for example 48 and 47 gives 32,
         * so 48 is replaced.
         */
        if (acc < 1 || acc > 64 || (acc and (acc - 1)) != 0) acc = 1
        return AtPara(zero, slope, fpaFix, acc)
    }

    // --- T2E 曲线：索引步长 4096，温度偏移 150000 ---
    private val CURVE: IntArray = OfficialTables.T2E
    // 每段的斜率倒数（2^24 / d，四舍五入）
    private val SLOPE: IntArray = IntArray(CURVE.size) { i ->
        val d = if (i + 1 < CURVE.size) CURVE[i + 1] - CURVE[i] else CURVE[i] - CURVE[i - 1]
        // Multiplying a radiance offset by this value and shifting right by 12 gives
        // offset*4096/d, the position within one 4096-wide segment. The last entry reuses the
        // previous segment's difference, and a flat segment gives 0.
        if (d != 0) ((d shr 1) + (1 shl 24)) / d else 0
    }
    /**
     * Any out-of-range index, including a negative one, reads the last entry, so lookups at i+1
     * past the end stay in bounds.
     */
    private fun curveAt(i: Int): Int = if (i in CURVE.indices) CURVE[i] else CURVE[CURVE.size - 1]

    /** 温度 → 辐射量（分段线性插值）。 */
    fun e2t(x: Int): Int {
        val v = 150000 + x
        var i = v / 4096
        i = if (i < 0) 0 else if (i < 645) i else 645
        // For example, x=0 gives v=150000 and i=36 with remainder 2544, so t = C[36] +
        // (C[37]-C[36])*2544/4096.
        val t = curveAt(i) + (curveAt(i + 1) - curveAt(i)) * (v - (i shl 12)) / 4096
        return if (t >= 0) t else 0
    }

    /** 辐射量 → 温度（二分查段后插值）。 */
    fun ie2t(l: Int): Int {
        var lo = 0; var hi = 645
        // Finds the largest index in 0..645 whose curve value is at most l, or 0 if none is.
        while (lo < hi) { val m = (lo + hi + 1) shr 1; if (curveAt(m) <= l) lo = m else hi = m - 1 }
        // Capping at 644 keeps a following point for the segment.
        val ii = if (lo <= 644) lo else 644
        return ((l - curveAt(ii)) * SLOPE[ii] shr 12) + (ii shl 12) - 150000
    }

    /** 在温度 t 处叠加辐射增量 d 后对应的温度增量。 */
    private fun dTemp(t: Int, d: Int): Int {
        val v = t + 150000
        var i = v / 4096
        i = if (i < 0) 0 else if (i < 645) i else 645
        val diff = curveAt(i + 1) - curveAt(i)
        // When the segment is at least twice as wide as |d|, the step is treated as linear.
        if (diff >= abs(d) * 2) return (SLOPE[i] * d) shr 12
        // This is the curve value at t plus d, like e2t(t)+d but without the clamp at zero.
        val guess = curveAt(i) + d + (v - (i shl 12)) * diff / 4096
        val safe = guess <= curveAt(i + 1) && curveAt(i) <= guess
        if (safe) return (SLOPE[i] * d) shr 12
        // Otherwise the target radiance leaves the segment, so it is inverted as ie2t does, and t
        // is subtracted.
        var lo = 0; var hi = 645
        while (lo < hi) { val m = (lo + hi + 1) shr 1; if (curveAt(m) <= guess) lo = m else hi = m - 1 }
        val ii = if (lo <= 644) lo else 644
        return ((guess - curveAt(ii)) * SLOPE[ii] shr 12) + (ii shl 12) - 150000 - t
    }

    /** 温度 t 处温度增量 d 对应的辐射增量。 */
    private fun radDelta(t: Int, d: Int): Int {
        val v = 150000 + t
        var i1 = v / 4096; i1 = if (i1 < 0) 0 else if (i1 < 645) i1 else 645
        var i2 = (v + d) / 4096; i2 = if (i2 < 0) 0 else if (i2 < 645) i2 else 645
        // If t and t+d share a segment, one slope is used; otherwise the result is the
        // interpolated value at v+d minus the value at v.
        return if (i1 == i2) (curveAt(i1 + 1) - curveAt(i1)) * d / 4096
        else curveAt(i2) + (curveAt(i2 + 1) - curveAt(i2)) * (v + d - (i2 shl 12)) / 4096 -
                (curveAt(i1 + 1) - curveAt(i1)) * (v - (i1 shl 12)) / 4096 - curveAt(i1)
    }

    // --- 辐射记录 ---
    class RadRecord(
        val shift: Int,
        val thr: IntArray,
        val gain: IntArray,
        val off: IntArray,
        val tA: Int, val tB: Int,
        val eps: Float,
        val distLo: Int, val distHi: Int
    )

    fun parseDdtTail(ddt: ByteArray): RadRecord? {
        if (ddt.size < 760) return null
        /**
         * All fields are read at fixed offsets from a point 560 bytes before the end.
         */
        val b = ddt.size - 560
        fun s32(o: Int) = MagProtocol.u32(ddt, b + o)
        val shift = s32(68); val tB = s32(72); val tA = s32(76); val bandCnt = s32(80)
        if (bandCnt !in 1..16 || shift !in 0..20) return null
        val thr = IntArray(bandCnt) { s32(84 + 4 * it) }
        for (i in 1 until bandCnt) if (thr[i] <= thr[i - 1]) return null
        val gain = IntArray(bandCnt) { s32(232 + 8 * it) }
        val off = IntArray(bandCnt) { s32(232 + 8 * it + 4) }
        if (gain.any { it <= 0 || it > (1 shl 20) }) return null
        val eps = Float.fromBits(s32(536))
        if (eps <= 0f || eps > 1.0f) return null
        return RadRecord(shift, thr, gain, off, tA, tB, eps, s32(540), s32(544))
    }

    // --- 波段/偏差/校正入口 ---
    fun bandMap(counts: Int, rec: RadRecord): Int {
        var bd = 0
        // Picks the first band whose threshold is at least counts, falling back to the last band;
        // with thr [1000,2000,3000], 1500 selects band 1 and 5000 selects band 2.
        while (bd < rec.thr.size - 1 && counts > rec.thr[bd]) bd++
        return rec.off[bd] + ((rec.gain[bd] * counts) shr rec.shift)
    }

    /** 均值计数对应的温度（不含大气与发射率校正）。 */
    fun meanTemperature(
        meanCounts: Int, rec: RadRecord, fpa: Int,
        at: AtPara, sensorDeltaMc: Int = 0
    ): Int {
        val t = bandMap(meanCounts, rec)
        val envRad = envCompensation(rec, fpa, sensorDeltaMc)
        return dTemp(t, envRad) + t
    }

    /** 由 FPA 温度与传感器偏差得到的环境辐射补偿量。 */
    private fun envCompensation(rec: RadRecord, fpa: Int, sensorDeltaMc: Int): Int {
        val fpaRise = rec.tB + fpa - rec.tA
        val sensorFpa = fpa + sensorDeltaMc
        val sensorRise = rec.tB + sensorFpa - rec.tA
        // The terms reduce to tempDelta = sensorDeltaMc, so a zero delta yields zero compensation.
        val tempDelta = (sensorFpa - fpa) * 2 + fpaRise - sensorRise
        // The radiance of that temperature delta at the FPA's rise.
        return radDelta(fpaRise, tempDelta)
    }

    /**
     * 单像素温度（m°C）：波段映射 + 环境补偿 + AT 校正，
     * 再按发射率、透过率与环境温度做反射修正，结果不低于 -273150。
     */
    fun temperature(
        counts: Int, rec: RadRecord, fpa: Int,
        meanTemp: Int, at: AtPara,
        emissivity: Float = 0.98f, transmittance: Float = 1.0f,
        sensorDeltaMc: Int = 0
    ): Int {
        val base = bandMap(counts, rec)
        var envRad = envCompensation(rec, fpa, sensorDeltaMc)
        // 按距离区间宽度选择均温钳位范围
        val clamped = if (rec.distHi - rec.distLo > 50000) meanTemp.coerceIn(-80000, 80000)
        else meanTemp.coerceIn(5000, 40000)
        // Adds the AT correction radiance evaluated at 35000; for example a clamped value of 25000
        // with zero point 20000 and slope 0.01 gives radDelta(35000, 50).
        envRad += radDelta(35000, ((clamped - at.atZeroErrorPoint) * at.atErrorSlope).toInt())
        val t1 = dTemp(base, envRad) + base
        val eff = rec.eps.coerceAtMost(1.0f) * transmittance * emissivity
        // A non-positive product returns before the division by eff below.
        if (eff <= 0f) return t1
        val ambientC = meanTemp / 1000.0f
        val lamb = e2t((1000.0f * ambientC).toInt())
        // Removes the (1-eff) share of the ambient term from the observed radiance and scales by
        // 1/eff before inverting; with eff=1 this is ie2t(e2t(t1)).
        val r = ie2t(((e2t(t1) - (1.0f - eff) * lamb) / eff).toInt())
        return if (r < -273150) -273150 else r
    }

    /** rec、at、meanTemp 均有效时才出温；否则返回 null。 */
    fun temperatureOrNull(
        counts: Int, rec: RadRecord?, fpa: Int,
        meanTemp: Int?, at: AtPara?
    ): Int? {
        // The emissivity, transmittance and sensor delta fall back to temperature's defaults here.
        if (rec == null || at == null || meanTemp == null) return null
        return temperature(counts, rec, fpa, meanTemp, at)
    }
}
