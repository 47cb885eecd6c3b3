/*
 * Builds little-endian calibration records field by field, checks that the parsers accept them and
 * reject bad ones, and checks the pixel temperature conversion.
 */
package com.mellabex.thermal.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OfficialTempTest {
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * A 52-byte record: baseline accumulation at 0, FPA fix 150 at 14, zero-error point 30000 at
     * 40, and the slope float at 44.
     */
    private fun basePara2(slope: Float, acc: Int) = le(52).putInt(0, acc).putShort(14, 150).putInt(40, 30000).putFloat(44, slope).array()

    /** A calibration tail: one band mapping counts to m°C one to one, emissivity 1. */
    private fun ddtTail(bands: Int = 1, eps: Float = 1f): ByteArray {
        // The tail is the last 560 bytes of a 1000-byte buffer, so field offsets count from t =
        // 440.
        val b = le(1000); val t = 1000 - 560
        b.putInt(t + 68, 4).putInt(t + 72, 30000).putInt(t + 76, 30000).putInt(t + 80, bands)
        // Band i has threshold 100000·(i+1), and an int pair at 232 + 8i.
        for (i in 0 until bands) b.putInt(t + 84 + 4 * i, 100_000 * (i + 1)).putInt(t + 232 + 8 * i, 16).putInt(t + 236 + 8 * i, 0)
        // Emissivity float at 536, followed by two ints at 540 and 544.
        b.putFloat(t + 536, eps).putInt(t + 540, 0).putInt(t + 544, 100_000)
        return b.array()
    }

    @Test
    fun basePara2IsParsedAndBadRecordsRefused() {
        val at = OfficialTemp.parseBasePara2(basePara2(0.01f, 8))!!
        assertEquals(30000, at.atZeroErrorPoint)
        assertEquals(150, at.fpaTempFix)
        assertEquals(8, at.baselineAcc)
        // An accumulation of 6 is read back as 1.
        assertEquals(1, OfficialTemp.parseBasePara2(basePara2(0.01f, 6))!!.baselineAcc)
        // Slopes of 0 and 2 are refused, as is a buffer shorter than 52 bytes.
        assertNull(OfficialTemp.parseBasePara2(basePara2(0f, 8)))
        assertNull(OfficialTemp.parseBasePara2(basePara2(2f, 8)))
        assertNull(OfficialTemp.parseBasePara2(ByteArray(40)))
    }

    @Test
    fun ddtTailIsParsedAndBadRecordsRefused() {
        val rec = OfficialTemp.parseDdtTail(ddtTail(bands = 2))!!
        assertEquals(listOf(100_000, 200_000), rec.thr.toList())
        // Read from the 4 written at tail offset 68.
        assertEquals(4, rec.shift)
        // A 700-byte buffer, zero bands and an emissivity of 0 each make parsing fail.
        assertNull(OfficialTemp.parseDdtTail(ByteArray(700)))
        assertNull(OfficialTemp.parseDdtTail(ddtTail(bands = 0)))
        assertNull(OfficialTemp.parseDdtTail(ddtTail(eps = 0f)))
    }

    @Test
    fun temperatureOfAPixel() {
        val rec = OfficialTemp.parseDdtTail(ddtTail())!!
        val at = OfficialTemp.parseBasePara2(basePara2(0.001f, 1))!!
        // A black body at the ambient temperature reads that temperature.
        assertEquals(35000.0, OfficialTemp.temperature(35000, rec, 0, 35000, at, emissivity = 1f).toDouble(), 150.0)
        // Below an emissivity of 1 a hot object reads hotter than its raw value once reflection is removed.
        val hot = OfficialTemp.temperature(80000, rec, 0, 25000, at, emissivity = 0.9f)
        // A raw 80000 with ambient 25000 and emissivity 0.9 must come out above 82000.
        assertTrue(hot > 82000)
        assertNotNull(OfficialTemp.temperatureOrNull(80000, rec, 0, 25000, at))
        // A missing ambient value or a missing tail record gives null instead of a temperature.
        assertNull(OfficialTemp.temperatureOrNull(80000, rec, 0, null, at))
        assertNull(OfficialTemp.temperatureOrNull(80000, null, 0, 25000, at))
    }
}
