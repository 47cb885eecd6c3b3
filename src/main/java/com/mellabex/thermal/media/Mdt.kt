package com.mellabex.thermal.media

import java.io.ByteArrayOutputStream

/**
 * `.mdt`: the MAG160c media container.
 *
 * ```
 * [JPG][pad→4][DDT: header 136 B + blocks][tail 152 B: SECTION_TAIL u32, ddt_offset u32, zeros]
 * ```
 *
 * Each DDT block: `magic u32, len u32, data (len, aligned to ×4)`.
 * [BLOCK_FRAME]=the visible frame (38400 B),
 * [BLOCK_TXT]=UTF-8 text,
 * [BLOCK_PROBES]=`x,y,label,tempMc` one per line,
 * [BLOCK_NUC]=at least 38400 B, even length.
 * Unknown blocks are skipped, so the format can grow.
 */
object Mdt {
    /** Marker of the DDT section header. */
    const val SECTION_DDT: Int = 0x5BB5B55B
    /**
     * Same value as SECTION_DDT. This does not clash, because block magics are only read at block
     * positions and the section magic only at ddtOffset.
     */
    const val BLOCK_INFO0: Int = 0x5BB5B55B
    const val BLOCK_INFO1: Int = 0x5BB5B55C
    const val BLOCK_FRAME: Int = 0x5BB5B55D
    const val BLOCK_TXT: Int = 0x5BB5B55E
    const val BLOCK_PROBES: Int = 0x5BB5B55F
    const val BLOCK_NUC: Int = 0x5BB5B560
    const val BLOCK_RENDER: Int = 0x5BB5B561
    const val BLOCK_EXTREMES: Int = 0x5BB5B562
    /** Version of the [BLOCK_RENDER] block. */
    const val RENDER_VERSION: Int = 2
    /** Horizontal flip bit. */
    const val RENDER_FLAG_FLIP_H: Int = 1
    /** Vertical flip bit. */
    const val RENDER_FLAG_FLIP_V: Int = 2
    /** Trailer marker. */
    const val SECTION_TAIL: Int = 0x5BB5B57B

    /** Parameters of the final render (mirror + rotation). */
    data class RenderParams(val flipH: Boolean, val flipV: Boolean, val rotDeg: Int = 0) {
        /** Bit mask of [RENDER_FLAG_FLIP_H]/[RENDER_FLAG_FLIP_V]. */
        val flags: Int get() = (if (flipH) RENDER_FLAG_FLIP_H else 0) or
            (if (flipV) RENDER_FLAG_FLIP_V else 0)

        companion object {
            /** No mirror, no rotation: for files without a [BLOCK_RENDER] block. */
            val NONE = RenderParams(false, false, 0)

            fun fromFlags(flags: Int, rotDeg: Int = 0) = RenderParams(
                (flags and RENDER_FLAG_FLIP_H) != 0,
                (flags and RENDER_FLAG_FLIP_V) != 0,
                rotDeg,
            )
        }
    }

    /** The [BLOCK_RENDER] block: `ver u32, flags u32, rotDeg u32`. */
    fun encodeRenderParams(p: RenderParams): ByteArray {
        val out = ByteArray(12)
        put32(out, 0, RENDER_VERSION)
        put32(out, 4, p.flags)
        put32(out, 8, p.rotDeg)
        return out
    }

    /** NONE for a missing or short block. */
    fun parseRenderParams(bytes: ByteArray?): RenderParams {
        if (bytes == null || bytes.size < 8) return RenderParams.NONE
        val flags = u32(bytes, 4)
        // An 8-byte block with no rotation field is accepted with rotDeg 0. The version at offset
        // 0 is not checked.
        val rot = if (bytes.size >= 12) u32(bytes, 8) else 0
        return RenderParams.fromFlags(flags, rot)
    }

    /** min/max: pixel positions and values in mC. */
    data class Extremes(val minPos: Int, val maxPos: Int, val minMc: Int, val maxMc: Int) {
        companion object {
            val NONE = Extremes(-1, -1, 0, 0)
            /**
             * A lambda property, not a method. A negative position means the value is absent.
             */
            val hasAny = { e: Extremes -> e.minPos >= 0 || e.maxPos >= 0 }
        }
    }

    /** The [BLOCK_EXTREMES] block: `"minPos,maxPos,minMc,maxMc"`. */
    fun encodeExtremes(e: Extremes): ByteArray =
        "${e.minPos},${e.maxPos},${e.minMc},${e.maxMc}".toByteArray(Charsets.UTF_8)

    fun parseExtremes(bytes: ByteArray?): Extremes {
        if (bytes == null || bytes.isEmpty()) return Extremes.NONE
        // Strip the zero bytes added by 4-byte block padding before splitting.
        val parts = String(bytes, Charsets.UTF_8).trimEnd('\u0000').split(',')
        if (parts.size < 4) return Extremes.NONE
        // If any field is not an integer, the result is NONE.
        return parts[0].trim().toIntOrNull()?.let { mn ->
            parts[1].trim().toIntOrNull()?.let { mx ->
                parts[2].trim().toIntOrNull()?.let { mnMc ->
                    parts[3].trim().toIntOrNull()?.let { mxMc -> Extremes(mn, mx, mnMc, mxMc) }
                }
            }
        } ?: Extremes.NONE
    }

    private const val BLOCK_HEADER = 8
    private const val DDT_HEADER = 136

    /** A probe point with its temperature (mC). */
    data class Probe(val x: Int, val y: Int, val label: String, val tempMc: Int)

    /** Probes → `x,y,label,tempMc` one per line (labels without commas). */
    fun encodeProbes(probes: List<Probe>): ByteArray =
        probes.joinToString("\n") { "${it.x},${it.y},${it.label},${it.tempMc}" }
            .toByteArray(Charsets.UTF_8)

    fun parseProbes(bytes: ByteArray?): List<Probe> {
        if (bytes == null || bytes.isEmpty()) return emptyList()
        // Trailing zeros come from block padding. Without the trim they would end up in the last
        // line's tempMc field.
        return String(bytes, Charsets.UTF_8).trimEnd('\u0000').lineSequence()
            .mapNotNull { line ->
                val p = line.split(',')
                // Lines with fewer than 4 fields, including empty lines, are skipped. The label is
                // taken as-is, without trim.
                if (p.size < 4) null
                else p[0].trim().toIntOrNull()?.let { x ->
                    p[1].trim().toIntOrNull()?.let { y ->
                        p[3].trim().toIntOrNull()?.let { t -> Probe(x, y, p[2], t) }
                    }
                }
            }.toList()
    }

    private fun align4(n: Int): Int = ((n + 3) / 4) * 4

    /**
     * Little-endian. Values of 2^31 and above come out negative, which is why callers check for <
     * 0.
     */
    fun u32(b: ByteArray, off: Int): Int = (b[off].toInt() and 0xff) or
        ((b[off + 1].toInt() and 0xff) shl 8) or
        ((b[off + 2].toInt() and 0xff) shl 16) or
        ((b[off + 3].toInt() and 0xff) shl 24)

    fun put32(dst: ByteArray, off: Int, v: Int) {
        dst[off] = (v and 0xff).toByte()
        dst[off + 1] = ((v shr 8) and 0xff).toByte()
        dst[off + 2] = ((v shr 16) and 0xff).toByte()
        dst[off + 3] = ((v ushr 24) and 0xff).toByte()
    }

    fun compose(
        jpg: ByteArray,
        info0: ByteArray?,
        info1: ByteArray?,
        framePixels: ByteArray?,
        text: ByteArray? = null,
        probes: ByteArray? = null,
        nucPixels: ByteArray? = null,
        renderParams: ByteArray? = null,
        extremes: ByteArray? = null,
    ): ByteArray {
        // This is only an initial capacity. The stream grows past it.
        val out = ByteArrayOutputStream(
            align4(jpg.size) + DDT_HEADER + 160 * 120 * 2 + 320,
        )

        out.write(jpg)
        repeat(align4(jpg.size) - jpg.size) { out.write(0) }

        // The offset is a multiple of 4 because of the padding above. It goes into the tail.
        val ddtOffset = out.size()
        val body = ByteArrayOutputStream()
        fun emit(magic: Int, data: ByteArray) {
            val padded = align4(data.size)
            val block = ByteArray(BLOCK_HEADER + padded)
            put32(block, 0, magic)
            // The stored length is the padded size, not the data size. A 5-byte text is written
            // with len 8, and the parser gets all 8 bytes back, including 3 trailing zeros.
            put32(block, 4, padded)
            System.arraycopy(data, 0, block, BLOCK_HEADER, data.size)
            body.write(block)
        }

        info0?.let { emit(BLOCK_INFO0, it) }
        info1?.let { emit(BLOCK_INFO1, it) }
        // The frame is written only at exactly 160*120*2 = 38400 bytes. Any other size is dropped
        // without notice.
        if (framePixels?.size == 160 * 120 * 2) emit(BLOCK_FRAME, framePixels)
        text?.let { emit(BLOCK_TXT, it) }
        if (probes != null && probes.isNotEmpty()) emit(BLOCK_PROBES, probes)
        // NUC: at least a full frame, and of even length.
        if (nucPixels != null && nucPixels.size >= 160 * 120 * 2 && nucPixels.size % 2 == 0) {
            emit(BLOCK_NUC, nucPixels)
        }
        // orientation/rotation + min/max
        renderParams?.let { emit(BLOCK_RENDER, it) }
        if (extremes != null && extremes.isNotEmpty()) emit(BLOCK_EXTREMES, extremes)

        val bodyBytes = body.toByteArray()
        val header = ByteArray(DDT_HEADER)
        put32(header, 0, SECTION_DDT)
        // The body size is already a multiple of 4, because every block is padded.
        put32(header, 4, bodyBytes.size)
        out.write(header, 0, DDT_HEADER)
        out.write(bodyBytes, 0, bodyBytes.size)

        // Everything after the first 8 bytes of the tail stays zero.
        val tail = ByteArray(152)
        put32(tail, 0, SECTION_TAIL)
        put32(tail, 4, ddtOffset)
        out.write(tail, 0, tail.size)

        return out.toByteArray()
    }

    class MdtFile(
        val jpg: ByteArray,
        val info0: ByteArray?,
        val info1: ByteArray?,
        val framePixels: ByteArray?,
        val text: String?,
        val probes: List<Probe> = emptyList(),
        /** Contents of [BLOCK_NUC]; null without the block. */
        val nucPixels: ByteArray? = null,
        /** Final render parameters (from [BLOCK_RENDER]); NONE without the block. */
        val render: RenderParams = RenderParams.NONE,
        /** min/max (from [BLOCK_EXTREMES]); NONE without the block. */
        val extremes: Extremes = Extremes.NONE,
    ) {
        /**
         * Temperature data exists only when a NUC block was present.
         */
        val hasTemperatureData: Boolean get() = nucPixels != null
    }

    fun parse(bytes: ByteArray): MdtFile? {
        // A file shorter than the tail cannot be an .mdt.
        if (bytes.size < 152) return null

        val tail = bytes.copyOfRange(bytes.size - 152, bytes.size)
        if (u32(tail, 0) != SECTION_TAIL) return null
        val ddtOffset = u32(tail, 4)
        // The DDT header must fit before the tail. An offset of zero or a negative one is
        // rejected.
        if (ddtOffset <= 0 || ddtOffset > bytes.size - 152 - DDT_HEADER) return null
        if (u32(bytes, ddtOffset) != SECTION_DDT) return null

        val ddtSize = u32(bytes, ddtOffset + 4)
        val bodyStart = ddtOffset + DDT_HEADER
        // A negative ddtSize means the stored u32 had its high bit set.
        if (ddtSize < 0 || ddtSize > bytes.size - 152 - bodyStart) return null

        val blocks = HashMap<Int, ByteArray>()
        val end = bodyStart + ddtSize
        var p = bodyStart
        while (p + BLOCK_HEADER <= end) {
            val magic = u32(bytes, p)
            val len = u32(bytes, p + 4)
            // A truncated or oversized block stops the walk. Blocks read before it are kept. The
            // bound is taken as a difference, so a length near Int.MAX_VALUE cannot overflow past it.
            if (len < 0 || len > end - p - BLOCK_HEADER) break
            // If a magic repeats, the later block replaces the earlier one.
            blocks[magic] = bytes.copyOfRange(p + BLOCK_HEADER, p + BLOCK_HEADER + len)
            p += BLOCK_HEADER + len
        }

        val jpg = extractJpg(bytes, ddtOffset)
        return MdtFile(
            jpg = jpg,
            info0 = blocks[BLOCK_INFO0],
            info1 = blocks[BLOCK_INFO1],
            framePixels = blocks[BLOCK_FRAME],
            text = blocks[BLOCK_TXT]?.toString(Charsets.UTF_8)?.trimEnd('\u0000'),
            probes = parseProbes(blocks[BLOCK_PROBES]),
            nucPixels = blocks[BLOCK_NUC],
            render = parseRenderParams(blocks[BLOCK_RENDER]),
            extremes = parseExtremes(blocks[BLOCK_EXTREMES]),
        )
    }

    private fun extractJpg(bytes: ByteArray, ddtOffset: Int): ByteArray {
        // Scan backwards for the FF D9 end marker so the alignment zeros are dropped. Example: a
        // 1001-byte JPG is padded to 1004, so ddtOffset=1004, the marker is found at i=999, and
        // 1001 bytes are returned.
        for (i in ddtOffset - 2 downTo 0) {
            if ((bytes[i].toInt() and 0xff) == 0xFF && (bytes[i + 1].toInt() and 0xff) == 0xD9) {
                return bytes.copyOfRange(0, i + 2)
            }
        }
        // With no end marker, the whole prefix is returned, padding included.
        return bytes.copyOfRange(0, ddtOffset)
    }
}
