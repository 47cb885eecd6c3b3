package com.mellabex.thermal.usb

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mellabex.thermal.stubs.Host
import com.mellabex.thermal.stubs.SimulatedMag160c
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** IrSession's calibration paths alone, with no live view model answering the attach broadcast. */
@RunWith(RobolectricTestRunner::class)
class IrSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun unloadableBundledCalibrationGivesDdtFail() {
        // A calibration size out of range leaves only the bundled DDT, and that one is broken.
        val camera = SimulatedMag160c(ByteArray(1024)).apply { plugIn(app) }
        var error: String? = null
        IrSession(app).apply {
            setListener(object : IrSession.Listener {
                override fun onFrameReady(argb: IntArray) {}
                override fun onStateChanged(state: IrSession.State, message: String?) { if (state == IrSession.State.ERROR) error = message }
                override fun onIdentity(identity: IrSession.CameraIdentity) {}
            })
            start(ByteArray(1024))
        }
        assertTrue(Host.runUntil(20_000) { error == "ddt_fail" })
        assertFalse(camera.streaming)
        camera.unplug(app)
    }
}
