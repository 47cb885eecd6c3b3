/*
 * Turns raw sensor frames into a colorized raster at twice the sensor size, using calibration
 * tables parsed by loadDdt. frame (FFC timing from ffcStep) and frameRemote (phase from the
 * caller) send shutter and reference frames into state only. Normal frames run nucAndBlind,
 * statsWindow, lutRebuild, grayMap, optional DetailEnhance, upscale2x and the palette lookup, in
 * that order. Every public method takes one lock, and buffers such as ref, nuc, lut and the
 * smoothed centre carry over between frames. loadDdt must succeed before a frame reaches
 * rebuildTables, which dereferences the endpoint tables with !!.
 */
package com.mellabex.thermal.core

import com.mellabex.thermal.core.ByteReader.rd16
import com.mellabex.thermal.core.ByteReader.rd32
import kotlin.math.sqrt

/**
 * Thermal rendering pipeline:
 * 4-frame reference accumulation during the FFC, per-pixel NUC interpolated between the
 * .ddt endpoints, blind-pixel correction, a display window around the frame mean,
 * histogram CDF + slope-limited tone curve into a 1024-entry LUT, 2x upscale and
 * palette mapping to ARGB.
 * FFC runs on a fixed period (period+4 frames) or early when the shutter temperature
 * drifts by more than ffcDrift, plus manual requests and an optional startup FFC at frame 75.
 */
class RenderPipeline(
    private val w: Int = 160,
    private val h: Int = 120,
    private val ffcPeriod: Int = 1800,   // fire when frameIndex >= period+4
    private val ffcDrift: Int = 250,     // |shutter - shutterAtFfc| > ffcDrift -> early FFC
    private val warmFrames: Int = 20,
    private val cdfPivot75: Boolean = true, // pivot the CDF at the 75th percentile when above the mean
    private val force75: Boolean = true,    // one extra FFC at frame 75 after startup
    private val onFfc: ((Int) -> Unit)? = null, // phase: 0 = start, 1 = end
    // Detail enhancement strength, 0 = off.
    private var enhanceStrength: Int = 0,
) {
    private val npix = w * h
    /**
     * Output raster size; the outArgb passed to frame and frameRemote needs at least outWidth *
     * outHeight entries, e.g. 320 * 240 = 76800 for the default sensor.
     */
    val outWidth = w * 2
    val outHeight = h * 2

    // .ddt state
    private var spanScale = 5
    /**
     * spanScale comes from the .ddt file and, with spanShift (reset to 3 on each load), sets the
     * display window span and detailGain: 5 gives (5 * 1000) >> 3 = 625 counts.
     */
    private var spanShift = 3
    /**
     * Made even by loadDdt; half of it is added to each endpoint's threshold table length.
     */
    private var thresholdBase = 0
    private var thresholdTrim = 0
    private var epCount = 0
    private var nsegs = 0
    /**
     * Shutter temperature of each endpoint; selectEndpoint scans these in index order to bracket
     * the current shutter value.
     */
    private val epTemps = IntArray(64)
    // Per-endpoint blind-pixel counts and maps.
    private val blindCnt = IntArray(64)
    /**
     * Only indices below epCount are written by a load, so entries from an earlier load with a
     * larger epCount stay in place.
     */
    private val epThr = arrayOfNulls<ShortArray>(64)
    private val epGain = arrayOfNulls<IntArray>(64)
    private val epBlind = arrayOfNulls<IntArray?>(64)      // map per endpoint, null = none
    /**
     * Interpolated tables for the current endpoint pair, sized by loadDdt and filled by
     * rebuildTables; nucAndBlind reads only these.
     */
    private var thrWork = ShortArray(0)
    private var gainWork = IntArray(0)
    /**
     * Frames since the current FFC started, advanced by ffcStep; -1 until the first frame after
     * warm-up, and reported by frameIndex.
     */
    private var ffcIdx = -1
    private var shutterAtFfc = 0
    private var framesSeen = 0
    private var shutter = 0
    private var hasRef = false
    /**
     * Decode buffer for reference frames, so nuc keeps the last normal frame while a reference is
     * being built.
     */
    private val refScratch = IntArray(npix)
    /**
     * Average of the last complete group of four reference frames, subtracted from every pixel in
     * nucAndBlind.
     */
    private val ref = IntArray(npix)
    private val detailEnhance = DetailEnhance(w, h)
    /**
     * Running sum of the reference frames pushed so far in the current group.
     */
    private val refAcc = IntArray(npix)
    /**
     * Holds raw counts right after decoding and is corrected in place by nucAndBlind; probeTemp
     * and copyNuc read it.
     */
    private val nuc = IntArray(npix)              // NUC-corrected counts

    // grayMap outputs
    private val gray160 = ByteArray(npix)         // 8-bit gray at sensor resolution
    /**
     * gray160 is written by grayMap and possibly DetailEnhance; gray320 is filled by upscale2x and
     * then mapped through pal.
     */
    private val gray320 = ByteArray(npix * 4)     // 8-bit gray at 2x resolution

    // display pipeline state
    private val hist1024 = IntArray(1024)
    /**
     * hist1024, cdf, lut and curve are all indexed by the 10-bit window bin, which lutRebuild and
     * grayMap compute the same way.
     */
    private val cdf = IntArray(1024)
    private val lut = ByteArray(1024)
    private val curve = IntArray(1024)
    private var statMin = 0; private var statMax = 0
    private var statMean = 0; private var statStd = 0
    /**
     * Smoothed centre level carried between frames by the last block of lutRebuild; it starts at
     * the search's lower bound.
     */
    private var centerPrev = 0x155
    /**
     * Frame mean from the previous lutRebuild, used to measure how much the scene changed.
     */
    private var meanPrev = 0
    private var centerBias = 0
    /**
     * 256-entry ARGB palette indexed by the 8-bit gray value.
     */
    private var pal: IntArray = OfficialTables.PALETTE256_ARGB
    private var winLo = 0
    private var winHi = 0
    /**
     * True inside a run of remote phase-2 frames; only a rendering frame clears it, so phase-1
     * frames between reference frames keep the same run.
     */
    private var remoteRefWindow = false
    /**
     * Set after a frame is rendered and cleared when frameRemote starts a new reference run.
     */
    @Volatile private var renderedOnce = false

    // ===== .ddt load =====
    fun loadDdt(bytes: ByteArray): Boolean = synchronized(lock) {
        // Parses the calibration file into the per-endpoint tables and returns false on any header
        // or size mismatch. Fields are assigned as parsing proceeds, so a false return after the
        // header checks leaves some of them already overwritten; the work tables are resized only
        // on success.
        if (bytes.size < 0x98) return false
        val version = rd32(bytes, 0)
        if (version != 0x5aa50003 && version != 0x5aa50004) return false
        if (rd32(bytes, 4) != w || rd32(bytes, 8) != h) return false
        epCount = rd32(bytes, 0xc)
        nsegs = rd32(bytes, 0x10)
        // The endpoint cap matches the 64-slot arrays; nsegs is the number of gain/offset segments
        // per pixel.
        if (epCount !in 2..64 || nsegs !in 1..8) return false
        // Version 4 keeps the threshold base/trim and endpoint table at extended offsets.
        val extendedRanges = version == 0x5aa50004
        spanScale = rd32(bytes, 0x14)
        spanShift = 3
        if (!extendedRanges) {
            thresholdBase = rd32(bytes, 0x1c)
            thresholdTrim = rd32(bytes, 0x20)
            if (thresholdBase > 0x10000) thresholdBase = 0
        } else {
            thresholdBase = rd32(bytes, 0x14c)
            thresholdTrim = rd32(bytes, 0x150)
        }
        // Forcing the base even keeps thresholdBase / 2 exact, e.g. 7 becomes 6 and adds 3
        // threshold entries.
        if ((thresholdBase and 1) == 1) thresholdBase -= 1

        var off = if (extendedRanges) 0x144 else 0x24
        // Each endpoint has four 4-byte values here, its temperature plus three skipped tables,
        // hence epCount * 12 bytes.
        if (off + epCount * 12 > bytes.size) return false
        for (k in 0 until epCount) epTemps[k] = rd32(bytes, off + k * 4)
        // three more per-endpoint tables, skipped
        off += epCount * 4
        off += epCount * 4
        off += epCount * 4
        val maps = epCount - 1
        if (off + maps * 4 > bytes.size) return false
        // Blind-map counts are capped at 4096 entries each.
        for (k in 0 until maps) { blindCnt[k] = rd32(bytes, off + k * 4); if (blindCnt[k] > 4096) blindCnt[k] = 4096 }
        // The last endpoint carries no blind map.
        blindCnt[epCount - 1] = 0
        off += maps * 4
        // Thresholds are (nsegs - 1) per pixel plus thresholdBase / 2, e.g. nsegs 3 at 160x120
        // gives 38400 shorts, and nucAndBlind reads thr[i * 2] and thr[i * 2 + 1]. Gains hold a
        // gain and an offset per pixel per segment, read at (npix * seg + i) * 2 and the next
        // index.
        val thrLen = (nsegs - 1) * npix + thresholdBase / 2
        val gainLen = nsegs * npix * 2

        for (ep in 0 until epCount) {
            if (off + thrLen * 2 + gainLen * 2 > bytes.size) return false
            val ss = ShortArray(thrLen)
            // rd16 results are narrowed with toShort, so anything above 0x7FFF becomes negative.
            for (k in 0 until thrLen) ss[k] = rd16(bytes, off + k * 2).toShort()
            off += thrLen * 2
            epThr[ep] = ss
            epGain[ep] = IntArray(gainLen).also { ByteReader.decodeU16(bytes, off, gainLen, it) }
            off += gainLen * 2
        }
        // Per-endpoint blind maps, eps 0..n-2, 10 ints per entry.
        for (k in 0 until maps) {
            val n = blindCnt[k]
            if (n > 0) {
                // Each blind entry is 10 ints, 40 bytes.
                if (off + n * 40 > bytes.size) return false
                val m = IntArray(n * 10)
                for (i in 0 until n * 10) m[i] = rd32(bytes, off + i * 4)
                off += n * 40
                epBlind[k] = m
            } else epBlind[k] = null
        }
        // The work tables get the same lengths as one endpoint's tables.
        thrWork = ShortArray(thrLen)
        gainWork = IntArray(gainLen)
        return true
    }

    /**
     * Returns the lower index of the endpoint pair, in 0..epCount-2. With temps 1000, 2000, 3000,
     * shutter 2500 gives 1 and 500 gives 0, and 5000 also stops at 1, leaving rebuildTables to
     * extrapolate.
     */
    private fun selectEndpoint(shutter: Int): Int {
        if (epCount == 2) return 0
        var s = 0
        while (s < epCount - 2 && shutter > epTemps[s + 1]) s++
        return s
    }

    /**
     * Interpolates thresholds and gains between endpoints sel and sel + 1 and records sel for
     * endpoint(); called by ffcStep at FFC start and by frameRemote at the start of a reference
     * run.
     */
    private fun rebuildTables(shutter: Int) {
        sel = selectEndpoint(shutter)
        // t = ((shutter - temp[sel]) << 12) / (temp[sel+1] - temp[sel])
        val t = ((((shutter - epTemps[sel]) shl 12) / (epTemps[sel + 1] - epTemps[sel]))
            .coerceIn(-0x3fff, 0x3fff))
        // t is a Q12 fraction (4096 means the upper endpoint), clamped to ±0x3fff: temps 1000 and
        // 2000 with shutter 1250 give (250 << 12) / 1000 = 1024, so each value moves a quarter of
        // the way from a to b.
        val a = epThr[sel]!!; val b = epThr[sel + 1]!!
        val nThr = (nsegs - 1) * npix + thresholdBase / 2
        for (i in 0 until nThr) {
            val av = a[i].toInt()
            val v = av + (((b[i] - av) * t) shr 12)
            thrWork[i] = v.toShort()
        }
        val ga = epGain[sel]!!; val gb = epGain[sel + 1]!!
        for (i in 0 until nsegs * npix * 2) gainWork[i] = ga[i] + (((gb[i] - ga[i]) * t) shr 12)
        // The blind map comes from the lower endpoint unchanged, not interpolated.
        blindWork = epBlind[sel]
        blindCount = blindCnt[sel]
    }
    private var blindWork: IntArray? = null
    private var blindCount = 0
    private var sel = 0

    // ===== 4-frame box reference =====
    private var refCnt = 0
    /**
     * Averages reference frames in groups of four: the first push copies, later pushes add, and
     * the fourth writes sum >> 2 to ref, e.g. 100, 102, 98, 104 give 101. ref changes only when a
     * group completes, and hasRef stays true until an FFC or a remote reference run clears it.
     */
    private fun refPush(f: IntArray) {
        if (refCnt == 0) for (i in 0 until npix) refAcc[i] = f[i]
        else      for (i in 0 until npix) refAcc[i] += f[i]
        refCnt++
        if (refCnt >= 4) {
            for (i in 0 until npix) ref[i] = refAcc[i] shr 2
            refCnt = 0; hasRef = true
        }
    }

    // ===== NUC + blind pixel =====
    private fun nucAndBlind(f20: IntArray, out: IntArray) {
        // Applies a per-pixel piecewise-linear correction, then blind-pixel replacement. The
        // callers pass one array as both input and output, and pixel i is read before out[i] is
        // written. d2 is half the offset from the reference, the two thresholds pick segment 0, 1
        // or 2, and the gain is Q12. Example: f20 1200 and ref 1000 give d2 100, thresholds 50 and
        // 150 pick segment 1, and gain 4096 with offset 8000 gives 8100. Results clamp to
        // 0..65535.
        val thr = thrWork; val gg = gainWork
        for (i in 0 until npix) {
            val d2 = (f20[i] - ref[i]) shr 1
            val seg = when {
                d2 <= thr[i * 2] -> 0
                d2 <= thr[i * 2 + 1] -> 1
                else -> 2
            }
            val base = (npix * seg + i) * 2
            val v = gg[base + 1] + ((gg[base] * d2) shr 12)
            out[i] = v.coerceIn(0, 65535)
        }
        // Blind pixels: entries of 10 ints {target, source count, sources...}; the target
        // becomes the mean of its 3..8 sources.
        val bw = blindWork; val bc = blindCount
        if (bw == null || bc <= 0) return
        // Entries run in list order on already-corrected values, so a source that an earlier entry
        // replaced contributes its new value.
        for (k in 0 until bc) {
            val base = k * 10
            val target = bw[base]; val typ = bw[base + 1]
            // Entries with an out-of-range target or a source count outside 3..8 are skipped.
            if (target < 0 || target >= npix || typ < 3 || typ > 8) continue
            var sum = 0L
            var sourcesInRange = true
            for (j in 0 until typ) {
                val src = bw[base + 2 + j]
                if (src < 0 || src >= npix) { sourcesInRange = false; break }
                sum += out[src]
            }
            // A single out-of-range source skips the whole entry.
            if (!sourcesInRange) continue
            // The sums are of values clamped to 0..65535, so the shifts for 4 and 8 match
            // division.
            out[target] = when (typ) {
                4 -> ((sum shr 2).toInt())
                8 -> ((sum shr 3).toInt())
                else -> ((sum / typ).toInt())
            }
        }
    }

    // ===== frame stats + display window =====
    private fun statsWindow() {
        // Computes min, max, integer mean and population standard deviation of nuc, then the
        // window [winLo, winHi] that lutRebuild and grayMap spread over bins 0..1023.
        var sum = 0L; var sq = 0L; var mn = 0xFFFF; var mx = 0
        for (i in 0 until npix) { val v = nuc[i]; sum += v; sq += v.toLong() * v
            if (v < mn) mn = v; if (v > mx) mx = v }
        statMin = mn; statMax = mx; statMean = (sum / npix).toInt()
        val variance = sq.toDouble() / npix - (sum.toDouble() / npix).let { it * it }
        statStd = sqrt(maxOf(variance, 0.0)).toInt()
        // window of (spanScale*1000 >> shift) counts, at least 128, centered on the mean,
        // widened to min/max and clamped to the 16-bit range.
        if (mn == mx) { winLo = mn; winHi = mn; lut.fill(-128); gray160.fill(-128); return }
        // With spanScale 5 the span is 625 and halfRange 312: mean 3000, min 2900 and max 3500
        // give lo 2688 (already below min) and hi 3500 (widened from 3312). Every pixel therefore
        // lies inside the window.
        val span = (spanScale * 1000) shr spanShift
        val rangeSpan = if (span < 0x80) 0x80 else span
        val halfRange = (rangeSpan shr 1)
        var lo = statMean - halfRange; if (lo > statMin) lo = statMin; if (lo < 0) lo = 0
        var hi = statMean + halfRange; if (hi < statMax) hi = statMax; if (hi > 0xFFFF) hi = 0xFFFF
        winLo = lo; winHi = hi
        if (winHi <= winLo) winHi = winLo + 1
    }

    // ===== display LUT: histogram CDF + slope-limited tone curve =====
    private fun lutRebuild() {
        // A flat frame keeps statsWindow's mid-gray fill.
        if (winHi == winLo) return
        // Builds lut, one 8-bit gray per window bin. A 1024-bin histogram feeds a stepped CDF
        // split at a pivot bin. A binary search over the centre gray level then puts the frame
        // minimum on black and the maximum below white, and the centre is finally smoothed over
        // frames.
        val winRange = (winHi - winLo).coerceAtLeast(1)
        // invWin scales a window offset so its top 10 bits are the bin: winRange 812 gives invWin
        // 5284203, and offset 406 gives (406 * 5284203) >> 22 = 511.
        val invWin = (0xFFC00000L / winRange)
        // 1024-bin histogram of the window-normalised counts
        hist1024.fill(0)
        for (i in 0 until npix) {
            val winCoord = u32((nuc[i] - winLo) * invWin)
            val idx = (winCoord shr 22)
            if (idx < 1024) hist1024[idx.toInt()]++
        }
        // smooth neighbouring bins
        for (i in 0 until 1023 step 3) {
            hist1024[i]     = (hist1024[i + 1] + hist1024[i]) shr 1
            hist1024[i + 1] = (hist1024[i + 2] + hist1024[i + 1]) shr 1
            hist1024[i + 2] = (hist1024[i + 3] + hist1024[i + 2]) shr 1
        }
        var totalPx = 0L
        for (k in 0 until 1024) totalPx += hist1024[k]
        // Pixels per CDF step, total >> 12 but at least 1, e.g. 4 for 19200 pixels.
        val cdfTotal = (totalPx shr 12).let { if (it == 0L) 1L else it }
        // The pivot starts at the bin holding the frame mean.
        val rawMean = (((statMean - winLo).toLong() * 1023) / winRange).toInt()
        var limit = rawMean.coerceIn(0, 1023)
        // optionally move the pivot up to the 75th-percentile bin
        if (cdfPivot75) {
            // The pivot moves to the first bin where the running count reaches three quarters of
            // the total, but only if that bin lies above the mean bin.
            var acc = 0L; var k = 0
            while (k < 1024) { acc += hist1024[k]; if (acc >= (3 * totalPx) shr 2) break; k++ }
            if (k < 1024 && k > limit) limit = k
        }
        // The CDF accumulates outward from the pivot, so it grows toward bin 0 and toward bin
        // 1023. Each time binAcc reaches cdfTotal the level jumps 256 and binAcc restarts. With
        // cdfTotal 4, bins with counts 1, 1, 3, 10 walking down give 64, 128, 256, 512, so a bin
        // adds at most 256 however many pixels it holds.
        var binAcc = 0L; var level = 0L
        for (k in limit downTo 0) {
            binAcc += hist1024[k]
            if (cdfTotal <= binAcc) { level += 256; binAcc = 0 }
            cdf[k] = ((((0x10000 / cdfTotal) * binAcc) shr 8) + level).toInt()
        }
        binAcc = 0; level = 0L
        // Above the pivot, a bin whose accumulated count reaches 8 * cdfTotal adds 512 instead of
        // 256.
        for (k in limit + 1 until 1024) {
            binAcc += hist1024[k]
            when {
                binAcc < cdfTotal * 8 -> if (cdfTotal <= binAcc) { level += 256; binAcc = 0 }
                else -> { level += 512; binAcc = 0 }
            }
            cdf[k] = ((((0x10000 / cdfTotal) * binAcc) shr 8) + level).toInt()
        }
        // per-bin slope limit: (j*2048 + 3*2^20) >> 13, never 0
        for (j in 0 until 1024) {
            // The limit rises from 384 at bin 0 to 639 at bin 1023; after the >> 6 into LUT units
            // that is 6 to just under 10 gray levels per bin.
            val v = (((j * 2048L) + 0x300000) shr 13).toInt()
            curve[j] = if (v != 0) v else 1
        }
        // With centerBias 0 the search spans 0x155..0x332 and first tries the lower bound itself;
        // if that fails, centerHi drops to it and the loop ends.
        val biasLevels = (centerBias * 341) / 200
        var center = biasLevels + 0x155
        var centerHi = 0x332
        var centerLo = center
        if (biasLevels + 0x156 > 0x331) centerLo = 0x330
        var first = true
        // Binary search for the highest centre level that keeps the frame minimum black
        // and the maximum below white.
        while (centerLo + 1 < centerHi) {
            // Each pass rebuilds the whole LUT for one trial centre. Success raises centerLo and
            // failure lowers centerHi, and lut keeps the last trial, which need not be centerLo.
            center = (centerHi + centerLo) / 2
            if (first) { first = false; center = centerLo }
            // bins at or below the pivot, walking down
            val cdfBottom = cdf[0].toLong()
            if (cdfBottom != 0L) {
                // Below the pivot the LUT falls from the centre toward black. f scales cdf[0] to
                // (center + 1) * 16, so d is about 0 at bin 0 and about center * 16 at the pivot,
                // e.g. 5472 >> 6 = 85 for center 341. A drop larger than curve[j] is cut to
                // curve[j], which can stop the low end short of 0.
                val f = ((center * 0x40000L + 0x40000L) / cdfBottom)
                val lim = center * 0x10L + 0x10L
                var prev = lim
                for (j in limit downTo 0) {
                    val up = u32(cdf[j] * f) shr 14
                    val d = u32(lim - up)
                    var want = d
                    val cap = u32(prev - d)
                    if (curve[j] < cap) want = u32(prev - curve[j])
                    lut[j] = ((want shr 6) and 0xff).toByte()
                    prev = want
                }
            }
            // bins above the pivot, walking up
            val cdfTop = cdf[1023].toLong()
            if (cdfTop != 0L) {
                val lim = center * 0x10L
                // Above the pivot the LUT rises from center * 16 to about 1023 * 16, gray 255 at
                // bin 1023 when no step is limited; each rise is capped by curve[j].
                val bound = u32(0xFFC0000L - center.toLong() * 0x40000L)
                val f = bound / cdfTop
                var prev = lim
                for (j in limit + 1 until 1024) {
                    val up = u32(cdf[j] * f) shr 14
                    val d = u32(up + lim)
                    var want = d
                    val cap = u32(want - prev)
                    if (curve[j] < cap) want = u32(curve[j] + prev)
                    lut[j] = ((want shr 6) and 0xff).toByte()
                    prev = want
                }
            }
            // check where the frame's min/max land in the new LUT
            var nextHi = center
            // The bins of the frame minimum and maximum, computed as in the histogram; a trial
            // succeeds when the minimum maps to 0 and the maximum below 255.
            val bfmin = u32(u32((statMin - winLo).toLong()) * invWin) shr 22
            val bfmax = u32(u32((statMax - winLo).toLong()) * invWin) shr 22
            if (bfmin < 1024 && bfmax < 1024 && (lut[bfmin.toInt()].toInt() and 0xff) == 0
                && (lut[bfmax.toInt()].toInt() and 0xff) != 0xFF) {
                nextHi = centerHi; centerLo = center // success -> raise the lower bound
            }
            centerHi = nextHi
        }
        // The weight of the new centre is centerIn / (centerIn + 500), and with spanShift 3,
        // centerIn is centerHi + mean + 16 * |mean change|. centerHi 818, mean 1000 and a change
        // of 20 give 2138, a weight of 2138/2638. At 2500 or more the block is skipped, and the
        // search's LUT and centerPrev stay.
        val meanDelta = kotlin.math.abs(statMean - meanPrev)
        meanPrev = statMean
        val gate = ((meanDelta and 0xFFFF) shl spanShift)
        val centerIn = centerHi + statMean + gate * 2
        if (centerIn < 2500) {
            // smooth the centre level over frames
            val safeCenter = if (centerIn < 100) 100 else centerIn
            val denom = safeCenter + 0x1f4
            // Blends centerPrev with center, the last level the search tried.
            val numer = centerPrev * 0x1f4 + center * safeCenter
            val smoothedCenter = numer / denom
            centerPrev = smoothedCenter
            // Rebuilds the LUT with the same two walks as the search, at the smoothed centre.
            val cdfBottom = cdf[0].toLong()
            if (cdfBottom != 0L) {
                val f = (smoothedCenter * 0x40000L + 0x40000L) / cdfBottom
                val lim = smoothedCenter * 0x10L + 0x10L
                var prev = lim
                for (j in limit downTo 0) {
                    val up = u32(cdf[j] * f) shr 14
                    val d = u32(lim - up)
                    var want = d
                    val cap = u32(prev - d)
                    if (curve[j] < cap) want = u32(prev - curve[j])
                    lut[j] = ((want shr 6) and 0xff).toByte(); prev = want
                }
            }
            val cdfTop = cdf[1023].toLong()
            if (cdfTop != 0L) {
                val lim = smoothedCenter * 0x10L
                val bound = u32(0xFFC0000L - smoothedCenter.toLong() * 0x40000L)
                val f = bound / cdfTop
                var prev = lim
                for (j in limit + 1 until 1024) {
                    val up = u32(cdf[j] * f) shr 14
                    val d = u32(up + lim)
                    var want = d
                    val cap = u32(want - prev)
                    if (curve[j] < cap) want = u32(curve[j] + prev)
                    lut[j] = ((want shr 6) and 0xff).toByte(); prev = want
                }
            }
        }
    }

    /**
     * Maps each corrected pixel to its window bin with the same fixed-point scale as lutRebuild
     * and takes the LUT byte; values at or beyond the window ends go to bins 0 and 1023.
     */
    private fun grayMap() {
        val winRange = winHi - winLo
        val unsignedRange = winRange.coerceAtLeast(1)
        val winScale = (0xFFC00000L / unsignedRange)
        for (i in 0 until npix) {
            val v = nuc[i]
            val winCoord = when {
                v <= winLo -> 0L
                v >= winHi -> 1023L
                else -> u32((v - winLo) * winScale) shr 22
            }
            gray160[i] = lut[winCoord.coerceAtMost(1023L).toInt()]
        }
    }

    fun setPalette(index: Int) {
        // An out-of-range index clamps to the first or last palette.
        synchronized(lock) { pal = Palettes.buildAll()[index.coerceIn(0, Palettes.NAMES.size - 1)] }
    }

    fun setEnhanceStrength(value: Int) {
        // 0 skips the DetailEnhance step in both render paths.
        synchronized(lock) { enhanceStrength = value.coerceIn(0, 256) }
    }

    fun enhanceStrength(): Int = synchronized(lock) { enhanceStrength }

    /**
     * The same span as statsWindow, capped at 0xffff, e.g. 625 for spanScale 5.
     */
    private fun detailGain(): Int = if (((spanScale * 1000) shr spanShift) > 0xfffe) 0xffff else ((spanScale * 1000) shr spanShift)

    /**
     * Keeps the low 32 bits, giving the LUT arithmetic unsigned 32-bit wraparound.
     */
    private fun u32(x: Long): Long = 0xffffffffL and x

    // ===== 2x upscale with linear interpolation =====
    private fun upscale2x() {
        // Each sensor pixel becomes a 2x2 block: the top-left copies it, the top-right averages it
        // with the right neighbour, the bottom-left with the pixel below, and the bottom-right all
        // four. The inner loop handles two source columns per pass and the border code the last
        // two, e.g. columns 0..157 then 158 and 159 for w 160.
        val W = w; val H = h; val W2 = w * 2
        val s = gray160
        val o = gray320
        for (y in 0 until H - 1) {
            val a0 = y * W; val a1 = a0 + W
            // b0 is output row 2y and b1 row 2y + 1, each W2 wide.
            val b0 = y * W2 * 2; val b1 = b0 + W2
            for (x in 0 until W - 2 step 2) {
                val p0 = s[a0 + x].toInt() and 0xff; val p1 = s[a0 + x + 1].toInt() and 0xff; val p2 = s[a0 + x + 2].toInt() and 0xff
                val q0 = s[a1 + x].toInt() and 0xff; val q1 = s[a1 + x + 1].toInt() and 0xff; val q2 = s[a1 + x + 2].toInt() and 0xff
                val x2 = x * 2
                o[b0 + x2] = p0.toByte(); o[b0 + x2 + 1] = ((p0 + p1) shr 1).toByte()
                o[b0 + x2 + 2] = p1.toByte(); o[b0 + x2 + 3] = ((p2 + p1) shr 1).toByte()
                o[b1 + x2] = ((q0 + p0) shr 1).toByte()
                o[b1 + x2 + 1] = ((q0 + q1 + p0 + p1) shr 2).toByte()
                o[b1 + x2 + 2] = ((q1 + p1) shr 1).toByte()
                o[b1 + x2 + 3] = ((q2 + q1 + p2 + p1) shr 2).toByte()
            }
            // border columns
            val p0 = s[a0 + W - 2].toInt() and 0xff; val p1 = s[a0 + W - 1].toInt() and 0xff
            val q0 = s[a1 + W - 2].toInt() and 0xff; val q1 = s[a1 + W - 1].toInt() and 0xff
            val x3 = (W - 2) * 2
            o[b0 + x3] = p0.toByte(); o[b0 + x3 + 1] = ((p1 + p0) shr 1).toByte()
            o[b1 + x3] = ((q0 + p0) shr 1).toByte(); o[b1 + x3 + 1] = ((p1 + q1 + q0 + p0) shr 2).toByte()
            val x4 = (W - 1) * 2
            o[b0 + x4] = p1.toByte()
            // The last column has no right neighbour, so its right half weights itself 3/4 and its
            // left neighbour 1/4: 200 and 100 give 150 + 25 = 175.
            o[b0 + x4 + 1] = (((p1 * 3) shr 2) + (p0 shr 2)).toByte()
            o[b1 + x4] = ((q1 + p1) shr 1).toByte()
            o[b1 + x4 + 1] = (((q1 + p1) * 3 + q0 + p0) shr 3).toByte()
        }
        // bottom row
        val a0 = (H - 1) * W; val a1 = a0 - W
        val b0 = (H - 1) * W2 * 2; val b1 = b0 + W2
        for (x in 0 until W - 2 step 2) {
            val p0 = s[a0 + x].toInt() and 0xff; val p1 = s[a0 + x + 1].toInt() and 0xff; val p2 = s[a0 + x + 2].toInt() and 0xff
            val q0 = s[a1 + x].toInt() and 0xff; val q1 = s[a1 + x + 1].toInt() and 0xff; val q2 = s[a1 + x + 2].toInt() and 0xff
            val x2 = x * 2
            o[b0 + x2] = p0.toByte(); o[b0 + x2 + 1] = ((p0 + p1) shr 1).toByte()
            o[b0 + x2 + 2] = p1.toByte(); o[b0 + x2 + 3] = ((p2 + p1) shr 1).toByte()
            o[b1 + x2] = (((p0 * 3) shr 2) + (q0 shr 2)).toByte()
            o[b1 + x2 + 1] = (((p0 + p1) * 3 + q0 + q1) shr 3).toByte()
            o[b1 + x2 + 2] = (((p1 * 3) shr 2) + (q1 shr 2)).toByte()
            o[b1 + x2 + 3] = (((p2 + p1) * 3 + q2 + q1) shr 3).toByte()
        }
        val p0 = s[a0 + W - 2].toInt() and 0xff; val p1 = s[a0 + W - 1].toInt() and 0xff
        val q0 = s[a1 + W - 2].toInt() and 0xff; val q1 = s[a1 + W - 1].toInt() and 0xff
        val x3 = (W - 2) * 2
        o[b0 + x3] = p0.toByte(); o[b0 + x3 + 1] = ((p1 + p0) shr 1).toByte()
        o[b1 + x3] = (((p0 * 3) shr 2) + (q0 shr 2)).toByte()
        o[b1 + x3 + 1] = (((p0 + p1) * 3 + q0 + q1) shr 3).toByte()
        val x4 = (W - 1) * 2
        o[b0 + x4] = p1.toByte(); o[b0 + x4 + 1] = ((p1 * 3 + p0) shr 2).toByte()
        o[b1 + x4] = ((p1 * 3 + q1) shr 2).toByte()
        // The last corner is the mean of its two already-written neighbours and the source pixel.
        o[b1 + x4 + 1] = ((((o[b0 + x4 + 1].toInt() and 0xff) + (o[b1 + x4].toInt() and 0xff) + p1)) / 3).toByte()
    }

    @Volatile private var lastPhase = 0 // 0 normal, 1 FFC, 2 reference
    fun ffcPhase(): Int = synchronized(lock) { lastPhase }
    // Runs the local FFC/reference state machine; returns true when a normal frame was rendered.
    fun frame(frame: ByteArray, hasHdr: Boolean, outArgb: IntArray): Boolean = synchronized(lock) {
        // The first warmFrames - 1 calls only report phase 1. Later calls read the shutter value,
        // advance ffcStep, push phase-2 frames into the reference and render phase-0 frames once a
        // reference exists.
        framesSeen++
        if (framesSeen < warmFrames) { lastPhase = 1; return false } // still warming up
        // The header field at offset 8 must equal the payload size in bytes, and the shutter value
        // then sits 8 bytes past the pixel payload; otherwise the last value, possibly from
        // setShutter, is reused.
        val shutter = if (hasHdr && rd32(frame, 8) == npix * 2)
            rd32(frame, FrameStream.HEADER + npix * 2 + 8) else this.shutter
        this.shutter = shutter

        val phase = ffcStep(shutter)
        lastPhase = phase
        if (phase != 0) {
            if (phase == 2) {
                val off = if (hasHdr) FrameStream.HEADER else 0
                ByteReader.decodeU16(frame, off, npix, refScratch); refPush(refScratch)
            }
            return false
        }

        val off = if (hasHdr) FrameStream.HEADER else 0
        ByteReader.decodeU16(frame, off, npix, nuc)
        // nuc now holds raw counts, so probeTemp and copyNuc see uncorrected values until a
        // reference exists.
        if (!hasRef) { return false }
        nucAndBlind(nuc, nuc)

        statsWindow()
        lutRebuild()
        grayMap()
        if (enhanceStrength > 0) detailEnhance.enhance(nuc, gray160, enhanceStrength, detailGain())
        upscale2x()
        // Each of the 4 * npix gray bytes indexes pal, so outArgb needs at least that many
        // entries.
        for (i in 0 until npix * 4) outArgb[i] = pal[gray320[i].toInt() and 0xff]
        renderedOnce = true
        return true
    }

    // Renders a frame whose FFC phase and shutter temperature come from the caller.
    // Returns true on a normal frame (colorized 2x raster written to outArgb).
    fun frameRemote(frame: ByteArray, phase: Int, shutterIn: Int,
                    outArgb: IntArray): Boolean = synchronized(lock) {
        // These frames have no header (offset 0) and leave ffcIdx, framesSeen and onFfc untouched.
        // Phase 1 does nothing, and any phase other than 1 or 2 renders.
        this.shutter = shutterIn; lastPhase = phase
        when (phase) {
            2 -> {
                // The first reference frame of a window restarts the reference and rebuilds
                // the tables for the current shutter temperature.
                if (!remoteRefWindow) { remoteRefWindow = true; refCnt = 0; hasRef = false
                    renderedOnce = false; rebuildTables(shutterIn) }
                // The reference completes on every fourth phase-2 frame of the run.
                ByteReader.decodeU16(frame, 0, npix, refScratch); refPush(refScratch)
                false
            }
            1 -> false
            else -> {
                remoteRefWindow = false
                // No reference yet -> nothing to render.
                if (!hasRef) return false
                ByteReader.decodeU16(frame, 0, npix, nuc)
                nucAndBlind(nuc, nuc)
                statsWindow(); lutRebuild(); grayMap()
                if (enhanceStrength > 0) detailEnhance.enhance(nuc, gray160, enhanceStrength, detailGain())
                upscale2x()
                for (i in 0 until npix * 4) outArgb[i] = pal[gray320[i].toInt() and 0xff]
                renderedOnce = true; true
            }
        }
    }

    private val lock = Any()

    /**
     * Advances ffcIdx and returns this frame's phase: 1..5 shutter (tables rebuilt at 1), 6..9
     * reference, 10..13 settle, then 0 unless an FFC starts. A starting frame returns 1 and sets
     * ffcIdx to 0, so the next call begins again at 1.
     */
    private fun ffcStep(shutterIn: Int): Int {
        // First call starts an FFC.
        if (ffcIdx < 0) { onFfc?.invoke(0); ffcIdx = 0; shutterAtFfc = shutterIn }
        ffcIdx++
        if (ffcIdx <= 5) {
            // Tables are rebuilt once for the shutter temperature at FFC start.
            if (ffcIdx == 1) rebuildTables(shutterAtFfc)
            return 1
        }
        if (ffcIdx <= 9) {
            // Reference frames: the reference restarts at frame 6, the FFC end is reported at 9.
            if (ffcIdx == 9) onFfc?.invoke(1)
            // Resetting at 6 makes frames 6..9 exactly one group of four; onFfc(1) at 9 fires
            // before frame pushes that ninth frame.
            if (ffcIdx == 6) { refCnt = 0; hasRef = false }
            return 2
        }
        if (ffcIdx <= 13) return 1   // settle frames
        // Shutter 3000 at FFC start and 3260 at ffcIdx 50 give diff 260 > 250, starting an early
        // FFC; drift is ignored before ffcIdx 43.
        var diff = (shutterIn - shutterAtFfc)
        if (diff < 0) diff = -diff
        var doFfc = false
        // A manual request waits for the first decision frame (ffcIdx 14 or later) and is consumed
        // there.
        if (manualFfc) { manualFfc = false; doFfc = true }
        // The startup FFC needs ffcIdx to equal 75 exactly and fires once per pipeline; an earlier
        // FFC restarts the count and delays it.
        if (force75 && !startupFfcDone && ffcIdx == 75) { startupFfcDone = true; doFfc = true }
        // Periodic FFC, or an early one on shutter drift once 30 frames past the settle.
        if (ffcIdx >= ffcPeriod + 4) doFfc = true
        else if (ffcIdx >= 13 + 30 && diff > ffcDrift) doFfc = true
        // With the default period of 1800 the periodic FFC fires at ffcIdx 1804; a start invokes
        // onFfc(0) and records the shutter value for later drift checks.
        if (doFfc) { onFfc?.invoke(0); ffcIdx = 0; shutterAtFfc = shutterIn }
        return if (doFfc) 1 else 0
    }

    fun lastShutter(): Int = synchronized(lock) { shutter }
    /**
     * Supplies the shutter value that frame uses when a frame has no valid header.
     */
    fun setShutter(value: Int) = synchronized(lock) { shutter = value }
    /**
     * False until the first render, and again after frameRemote starts a reference run.
     */
    fun tempsReady(): Boolean = synchronized(lock) { renderedOnce }
    private var manualFfc = false
    private var startupFfcDone = false
    fun requestFfc() = synchronized(lock) { manualFfc = true }

    data class Stats(val winLo: Int, val winHi: Int, val min: Int, val max: Int,
                     val mean: Int, val std: Int)
    /**
     * Snapshot of the last statsWindow results.
     */
    fun stats() = synchronized(lock) { Stats(winLo, winHi, statMin, statMax, statMean, statStd) }
    fun hasReference(): Boolean = synchronized(lock) { hasRef }
    fun frameIndex(): Int = synchronized(lock) { ffcIdx }
    fun endpoint(): Int = synchronized(lock) { sel }
    fun probeTemp(x: Int, y: Int): Int = synchronized(lock) {
        // x must lie in 0 until w and y in 0 until h; the index y * w + x reads the last decoded
        // frame.
        TempMath.countsToTempMc(nuc[y * w + x])
    }
    fun copyNuc(out: IntArray) {
        // Copies at most npix values, fewer when out is shorter.
        synchronized(lock) { nuc.copyInto(out, endIndex = minOf(npix, out.size)) }
    }

    // Dumps the window and the intermediate display buffers.
    internal fun debugState(): String = synchronized(lock) {
        // One labelled line per buffer, space-separated, with bytes written as unsigned values.
        buildString {
            append("win $winLo $winHi\n")
            append("hist"); for (v in hist1024) append(' ').append(v)
            append("\ncdf");  for (v in cdf) append(' ').append(v)
            append("\nlut");  for (v in lut) append(' ').append(v.toInt() and 0xff)
            append("\ngray"); for (v in gray160) append(' ').append(v.toInt() and 0xff)
            append("\ngray320"); for (v in gray320) append(' ').append(v.toInt() and 0xff)
            append('\n')
        }
    }
}
