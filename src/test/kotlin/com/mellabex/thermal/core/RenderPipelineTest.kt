/*
 * Runs RenderPipeline on the bundled DDT with simulated frames, and checks probe temperatures,
 * palette brightness, DDT rejection and the TempMath curve.
 */
package com.mellabex.thermal.core

import com.mellabex.thermal.stubs.SimulatedMag160c
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderPipelineTest {
    private val ddt = File("src/main/assets/mag160c.ddt").readBytes()

    @Test
    fun bundledDdtRendersSceneWithTemperatures() {
        var shutterClosed = false
        // When `onFfc` reports 0, the loop below feeds the flat shutter image instead of the
        // scene.
        val pipe = RenderPipeline(onFfc = { shutterClosed = it == 0 })
        assertTrue(pipe.loadDdt(ddt))
        val scene = SimulatedMag160c.sceneCounts()
        val flat = IntArray(19200) { SimulatedMag160c.SHUTTER_LEVEL }
        val out = IntArray(76800)
        var rendered = 0
        for (i in 0 until 60) {
            val f = SimulatedMag160c.frame(i, if (shutterClosed) flat else scene, SimulatedMag160c.SHUTTER_TEMP)
            if (pipe.frame(f, true, out)) rendered++
        }
        assertTrue(rendered > 0)
        assertTrue(pipe.tempsReady())
        // Temperatures are in m°C: the hot spot must read about 60 °C and the background about 30
        // °C, each within 0.5 °C.
        assertEquals(60_000.0, pipe.probeTemp(SimulatedMag160c.SPOT_X, SimulatedMag160c.SPOT_Y).toDouble(), 500.0)
        assertEquals(30_000.0, pipe.probeTemp(20, 100).toDouble(), 500.0)
        // The spot renders brighter than the background in the default (iron) palette.
        val spot = out[(SimulatedMag160c.SPOT_Y * 2) * 320 + SimulatedMag160c.SPOT_X * 2]
        // Sensor pixel (20, 100) scaled up, the same point that is probed as background above.
        val bg = out[200 * 320 + 40]
        assertTrue(luma(spot) > luma(bg))
    }

    @Test
    fun ddtOfWrongSizeOrVersionIsRefused() {
        val pipe = RenderPipeline()
        assertFalse(pipe.loadDdt(ddt.copyOf(ddt.size / 2)))
        // A DDT that is half the size, one whose first byte is set to 0x05, and a blank 0x40-byte
        // buffer are each refused.
        assertFalse(pipe.loadDdt(ddt.copyOf().also { it[0] = 0x05 }))
        assertFalse(pipe.loadDdt(ByteArray(0x40)))
    }

    @Test
    fun tempMathFollowsTheRadianceCurve() {
        for (c in listOf(-20.0, 0.0, 25.0, 100.0, 400.0)) {
            assertEquals(c * 1000, TempMath.countsToTempMc(SimulatedMag160c.countsAt(c)).toDouble(), 150.0)
            // T2E274 samples the same curve at its own step.
            val t2e = 3.0 * SimulatedMag160c.countsAt(c) - 5797
            assertEquals(t2e, TempMath.t2eInterp((c * 1000).toInt()).toDouble(), t2e * 0.005)
        }
    }

    /**
     * Weighs R, G and B 3:6:1, which is enough to compare brightness.
     */
    private fun luma(argb: Int) = ((argb shr 16) and 0xff) * 3 + ((argb shr 8) and 0xff) * 6 + (argb and 0xff)
}
