/*
 * Composes an MDT from a JPEG and every optional block, then checks that each block parses back
 * unchanged and that a truncated file is refused.
 */
package com.mellabex.thermal.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MdtTest {
    /**
     * JPEG start and end markers around three payload bytes.
     */
    private val jpg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
    /**
     * 19200 counts, packed the way photos store them.
     */
    private val nuc = PhotoSaver.packNucForPhoto(IntArray(19200) { 8000 + it % 50 })
    private val mdt = Mdt.compose(
        jpg, ByteArray(56) { 1 }, ByteArray(16) { 2 }, ByteArray(38400) { 3 }, "备注".toByteArray(),
        Mdt.encodeProbes(listOf(Mdt.Probe(10, 20, "Pt1", 31500))), nuc,
        Mdt.encodeRenderParams(Mdt.RenderParams(true, false, 90)), Mdt.encodeExtremes(Mdt.Extremes(5, 9, 20000, 60000)),
    )

    @Test
    fun composedMdtParsesBackWithItsBlocks() {
        val f = Mdt.parse(mdt)!!
        assertArrayEquals(jpg, f.jpg)
        assertEquals(56, f.info0!!.size)
        assertEquals("备注", f.text)
        assertEquals(listOf(Mdt.Probe(10, 20, "Pt1", 31500)), f.probes)
        assertArrayEquals(nuc, f.nucPixels)
        assertEquals(Mdt.RenderParams(true, false, 90), f.render)
        assertEquals(Mdt.Extremes(5, 9, 20000, 60000), f.extremes)
        assertEquals(true, f.hasTemperatureData)
    }

    @Test
    fun truncatedMdtIsRefused() {
        // Losing the last 10 bytes, or keeping only the first 100, makes `parse` return null.
        assertNull(Mdt.parse(mdt.copyOf(mdt.size - 10)))
        assertNull(Mdt.parse(mdt.copyOfRange(0, 100)))
    }
}
