/*
 * Tests LiveViewModel directly, without Compose, against a SimulatedMag160c loaded with the
 * bundled mag160c.ddt at 30 fps. Each test calls connect, startTemperatureLoop and disconnect in
 * the order a screen would, then polls vm.state through Host.runUntil. tearDown disconnects and
 * unplugs, so no session or attached camera outlives a test. The calibration cache is the cali
 * folder in filesDir.
 */
package com.mellabex.thermal.ui.live

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.stubs.Host
import com.mellabex.thermal.stubs.SimulatedMag160c
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live view's jobs through LiveViewModel and IrSession, with the simulated camera. */
@RunWith(RobolectricTestRunner::class)
class LiveViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These ddt bytes are what the calibration cache must match byte for byte after a first
     * connect.
     */
    private val camera = SimulatedMag160c(File("src/main/assets/mag160c.ddt").readBytes(), fps = 30)
    private val vm = LiveViewModel(app)
    /**
     * As a getter, this lists the folder anew on each use; orEmpty gives an empty array when the
     * folder does not exist.
     */
    private val cache get() = File(app.filesDir, "cali").listFiles().orEmpty()

    @After fun tearDown() { vm.disconnect(); camera.unplug(app) }

    /**
     * Streaming alone is not enough: the centre temperature must have arrived as well.
     */
    private fun streamsWithTemps() = Host.runUntil(20_000) { vm.state.value.streaming && vm.state.value.centerTempC != null }
    private fun status(s: String) = Host.runUntil(20_000) { vm.state.value.status == s }

    @Test
    fun connectsOnStartAndShowsTemperatures() {
        camera.plugIn(app)
        vm.connect()
        vm.startTemperatureLoop()
        assertTrue(streamsWithTemps())
        val st = vm.state.value
        assertEquals(30.0, st.centerTempC!!.toDouble(), 0.6)
        assertEquals(60.0, st.maxTempC!!.toDouble(), 0.6)
        // maxPos is a flat index over rows 160 wide, so for example 1925 gives x 5 and y 12; the
        // squared distance of at most 25 keeps the maximum within 5 pixels of the spot.
        val dx = st.maxPos % 160 - SimulatedMag160c.SPOT_X; val dy = st.maxPos / 160 - SimulatedMag160c.SPOT_Y
        assertTrue(dx * dx + dy * dy <= 25)
        assertEquals(30.0, st.minTempC!!.toDouble(), 0.6)
    }

    @Test
    fun connectsWhenTheCameraIsPluggedIn() {
        vm.connect()
        // Nothing is plugged in yet, and the later plug-in must start streaming without a second
        // connect.
        assertTrue(status("no_device"))
        vm.startTemperatureLoop()
        camera.plugIn(app)
        assertTrue(streamsWithTemps())
    }

    @Test
    fun unpluggingStopsTheStream() {
        camera.plugIn(app)
        vm.connect()
        assertTrue(Host.runUntil(20_000) { vm.state.value.streaming })
        camera.unplug(app)
        // This is checked right after the unplug, with no polling, so the unplug handling must
        // clear streaming at once.
        assertFalse(vm.state.value.streaming)
        // The reader loop ends within a second of the unplug and reports IDLE; the unplug's status stays.
        assertFalse(Host.runUntil(3_000) { vm.state.value.status != "no_device" })
    }

    @Test
    fun firstConnectCachesTheCalibrationAndTheNextUsesIt() {
        camera.plugIn(app)
        vm.connect()
        assertTrue(Host.runUntil(20_000) { vm.state.value.streaming })
        assertEquals(1, cache.size)
        assertTrue(cache[0].readBytes().contentEquals(File("src/main/assets/mag160c.ddt").readBytes()))
        vm.disconnect()
        assertTrue(Host.runUntil(5_000) { !vm.state.value.streaming && !camera.streaming })
        vm.connect()
        assertTrue(Host.runUntil(20_000) { vm.state.value.streaming })
        // Both connects ask for the calibration info, but only the first downloads the file.
        assertEquals(2, camera.commands.count { it == SimulatedMag160c.CMD_CALI_INFO })
        assertEquals(1, camera.commands.count { it == SimulatedMag160c.CMD_CALI_FILE })
    }

    @Test
    fun noCameraGivesNoDevice() {
        vm.connect()
        assertTrue(status("no_device"))
    }

    @Test
    fun wrongHandshakeMagicGivesNoHandshake() {
        // A magic that the session does not accept.
        camera.handshakeMagic = 0x12345678
        camera.plugIn(app)
        vm.connect()
        assertTrue(status("no_handshake"))
        assertFalse(camera.streaming)
    }

    @Test
    fun stalledCalibrationDownloadFallsBackToTheBundledDdt() {
        camera.stallCali = true
        camera.plugIn(app)
        vm.connect()
        vm.startTemperatureLoop()
        assertTrue(streamsWithTemps())
        // A fallback to the bundled file writes nothing to the cache.
        assertEquals(0, cache.size)
    }
}
