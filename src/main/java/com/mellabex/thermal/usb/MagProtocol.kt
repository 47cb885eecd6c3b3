package com.mellabex.thermal.usb

import com.mellabex.thermal.core.ByteReader

/** Command packets and little-endian fields of the MAG160C USB protocol. */
object MagProtocol {
    fun u32(b: ByteArray, off: Int): Int = ByteReader.rd32(b, off)
    fun u16(b: ByteArray, off: Int): Int = ByteReader.rd16(b, off)

    /** A bare command: its code as u32. */
    fun cmd4(code: Int): ByteArray = ByteArray(4).also { put32(it, 0, code) }

    /** A command with one u32 parameter after the code. */
    fun cmd8(code: Int, param: Int): ByteArray = ByteArray(8).also { put32(it, 0, code); put32(it, 4, param) }

    private fun put32(b: ByteArray, off: Int, v: Int) {
        for (i in 0 until 4) b[off + i] = (v ushr (8 * i)).toByte()
    }
}
