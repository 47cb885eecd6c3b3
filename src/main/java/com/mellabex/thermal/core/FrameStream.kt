package com.mellabex.thermal.core

/**
 * Cuts the bulk stream into whole frames: a 28-byte header (u32 count @4, raw length @8,
 * type @12), the raw pixels and 28 bytes of meta. A header is recognised by its raw length,
 * so bytes before it (a frame cut off at the start of the stream) are skipped.
 */
class FrameStream(private val rawLen: Int) {
    private val frameLen = HEADER + rawLen + META
    private var buf = ByteArray(frameLen * 2)
    private var len = 0

    /** Appends [n] bytes of [data]; copies one whole frame into [out] and returns its length, else 0. */
    fun push(data: ByteArray, n: Int, out: ByteArray): Int {
        if (len + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, len + n))
        System.arraycopy(data, 0, buf, len, n)
        len += n
        var start = 0
        while (start + HEADER <= len && ByteReader.rd32(buf, start + 8) != rawLen) start++
        if (start > 0) drop(start)
        if (len < frameLen) return 0
        System.arraycopy(buf, 0, out, 0, frameLen)
        drop(frameLen)
        return frameLen
    }

    private fun drop(n: Int) {
        System.arraycopy(buf, n, buf, 0, len - n)
        len -= n
    }

    companion object {
        const val HEADER = 28
        const val META = 28
    }
}
