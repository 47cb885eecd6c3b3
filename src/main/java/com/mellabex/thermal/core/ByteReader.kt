package com.mellabex.thermal.core

/** Little-endian readers for the camera's frames and calibration files. */
object ByteReader {
    fun rd16(b: ByteArray, off: Int): Int = (b[off].toInt() and 0xff) or ((b[off + 1].toInt() and 0xff) shl 8)

    fun rd32(b: ByteArray, off: Int): Int = rd16(b, off) or (rd16(b, off + 2) shl 16)

    /** [count] unsigned 16-bit samples from [off] into [out]. */
    fun decodeU16(b: ByteArray, off: Int, count: Int, out: IntArray) {
        for (i in 0 until count) out[i] = rd16(b, off + i * 2)
    }
}
