/*
 * Feeds FrameStream three simulated frames, after 100 stray bytes, in random chunks, and expects
 * exactly those frames back, whole and in order.
 */
package com.mellabex.thermal.core

import com.mellabex.thermal.stubs.SimulatedMag160c
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameStreamTest {
    @Test
    fun wholeFramesFromBytesSplitAnywhere() {
        val frames = (0 until 3).map { SimulatedMag160c.frame(it, SimulatedMag160c.sceneCounts(), 30000 + it) }
        val bytes = ByteArrayOutputStream().apply {
            write(ByteArray(100) { 7 })              // the tail of a frame cut off before the stream started
            frames.forEach { write(it) }
        }.toByteArray()
        // `out` is 56 bytes larger than the size given to FrameStream and must hold a whole frame.
        val stream = FrameStream(38400)
        val out = ByteArray(38456)
        val got = ArrayList<ByteArray>()
        // Fixed seed 3, so the chunk sizes (1..29999 bytes) repeat on every run.
        val rnd = Random(3)
        var p = 0
        while (p < bytes.size) {
            val n = minOf(rnd.nextInt(1, 30000), bytes.size - p)
            var len = stream.push(bytes.copyOfRange(p, p + n), n, out)
            // One chunk can finish more than one frame, so empty pushes drain frames that are
            // already buffered until `push` returns 0.
            while (len > 0) { got += out.copyOf(len); len = stream.push(ByteArray(0), 0, out) }
            p += n
        }
        assertEquals(3, got.size)
        frames.indices.forEach { assertArrayEquals(frames[it], got[it]) }
    }
}
