/*
 * Drives the live tab under Robolectric with the simulated camera and checks results in three
 * places: the text on screen, the live view model (state, latestFrame, framesRcvd) and the rows
 * the MediaStore receives. Most checks poll with until or Host.runUntil, and this polling is what
 * lets the camera threads and the main looper make progress between steps. A few tests instead run
 * the clocks for a fixed span to show that something does not happen. The helpers pressAbove,
 * rows, tilt and surfaceCentre turn gestures and stored media into values that can be asserted.
 */
package com.mellabex.thermal.ui.live

import com.mellabex.thermal.ui.AppScreenTest
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.stubs.Host
import com.mellabex.thermal.stubs.SimulatedMag160c
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.content.ContentUris
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.UsbManager
import androidx.lifecycle.Lifecycle
import com.mellabex.thermal.ui.DeviceOrientation
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.provider.MediaStore
import androidx.compose.ui.unit.dp
import com.mellabex.thermal.media.Mdt

/** The live tab's controls, 拍照 and 录像 included, run as a user runs them, with the simulated camera plugged in. */
@RunWith(RobolectricTestRunner::class)
class LiveScreenTest : AppScreenTest() {
    @Test
    fun refusedPermissionIsShown() {
        // The camera is attached but the USB permission is refused, so the refusal text must
        // appear.
        camera.plugIn(app, grantPermission = false)
        shows("USB权限未授予")
    }

    @Test
    fun imageShowsOnTheSurfaceWhileTheCameraStreams() {
        streaming()
        // surfaceCentre is null until the surface has posted a bitmap, and a black centre counts
        // as no image, so this waits for a posted picture.
        until(3_000) { surfaceCentre() != null && surfaceCentre() != Color.BLACK }
        camera.unplug(app)
        shows("未检测到热像仪")
        // After the unplug the centre must turn black again, so the surface is cleared rather than
        // left on the last frame.
        until(3_000) { surfaceCentre() == Color.BLACK }
        // With no camera, 拍照 saves nothing and the no-camera text stays.
        pressAbove("拍照")
        // With done always false this just runs both clocks for the full second, giving a save the
        // time to happen if it were going to; the result is ignored.
        Host.runUntil(1_000, compose) { false }
        // rows only sees entries under DCIM/MAG160C, so an empty list means nothing was saved
        // there.
        assertEquals(emptyList<Pair<String, Long>>(), rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        assertEquals("no_device", live.state.value.status)
        shows("未检测到热像仪")
    }

    @Test
    fun ffcButtonRunsTheShutter() {
        streaming()
        // FFC commands sent before the press, for example at connect, are counted out.
        val before = camera.commands.count { it == SimulatedMag160c.CMD_FFC }
        compose.onNodeWithText("FFC").performClick()
        var closed = false
        // closed latches any poll that saw the shutter shut, because by the time the count is
        // reached the shutter can be open again.
        until(5_000) {
            closed = closed || camera.shutterClosed
            camera.commands.count { it == SimulatedMag160c.CMD_FFC } >= before + 2
        }
        assertTrue(closed)
    }

    @Test
    fun zoomCyclesOneToFour() {
        // The button shows the current zoom, so reaching z means pressing the previous level's
        // label: z=2 presses "1×", and z=1 presses "4×".
        for (z in listOf(2, 3, 4, 1)) {
            compose.onNodeWithText("${if (z == 1) 4 else z - 1}×").performClick()
            shows("$z×")
        }
    }

    @Test
    fun traceButtonSwitchesTheMarks() {
        // From high·low, one press goes to NONE, whose button reads 追踪; the next press brings the
        // high·low label back.
        compose.onNodeWithText("追高·低").performClick()
        shows("追踪")
        assertEquals(LiveViewModel.TraceMode.NONE, live.state.value.traceMode)
        compose.onNodeWithText("追踪").performClick()
        shows("追高·低")
    }

    @Test
    fun paletteDialogChangesTheColours() {
        streaming()
        // The palette button carries the current palette's name, and at the start it is
        // Palettes.NAMES[2].
        compose.onNodeWithText(Palettes.NAMES[2]).performClick()
        shows("调色板")
        // The dialog lists palettes by number, so "5" picks index 5.
        compose.onNodeWithText("5").performClick()
        shows(Palettes.NAMES[5])
        val lut = Palettes.buildAll()[5].toSet()
        // This passes only when every ARGB value of the latest frame is an entry of palette 5's
        // table, so frames still drawn with the old palette keep it polling.
        until(3_000) { live.latestFrame!!.all { it in lut } }
    }

    @Test
    fun tappingTheImageAddsAndRemovesAProbe() {
        streaming()
        // The centre of the root node in pixels, where the tap is expected to land on the thermal
        // image.
        val centre = compose.onRoot().fetchSemanticsNode().size.let { Offset(it.width / 2f, it.height / 2f) }
        compose.onRoot().performTouchInput { click(centre) }
        // Exactly one probe, and its tempC stays null until it has a reading.
        until(5_000) { live.state.value.probes.singleOrNull()?.tempC != null }
        // 30 °C within 1 is the simulated scene's background, the same value as the centre reading
        // in LiveViewModelTest.
        assertEquals(30.0, live.state.value.probes[0].tempC!!.toDouble(), 1.0)
        // A second tap on the same point removes the probe.
        compose.onRoot().performTouchInput { click(centre) }
        until(5_000) { live.state.value.probes.isEmpty() }
    }

    /** The shutter buttons sit right above their labels. */
    private fun pressAbove(label: String) = compose.onNodeWithText(label).performTouchInput { click(Offset(center.x, -20.dp.toPx())) }

    /**
     * Each row is a (display name, size) pair, in cursor order, for media whose relative path
     * contains DCIM/MAG160C; generateSequence stops at the first false moveToNext.
     */
    private fun rows(collection: android.net.Uri): List<Pair<String, Long>> =
        app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE),
            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?", arrayOf("%DCIM/MAG160C%"), null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getLong(1) else null }.toList() }

    @Test
    fun photoIsSavedAsMdtWithTemperatureData() {
        camera.plugIn(app)
        // Waiting for maxTempC means the photo has temperatures to embed.
        until { live.state.value.maxTempC != null }
        pressAbove("拍照")
        shows("已保存到相册")
        // The saved photo is a .jpg entry, and Mdt.parse below reads the temperature data out of
        // those same bytes.
        val photo = rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).single { it.first.endsWith(".jpg") }
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // This takes the first row of the whole images collection, unfiltered, which is the photo
        // only because it is the single image.
        val bytes = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { c ->
            c.moveToFirst(); app.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(uri, c.getLong(0)))!!.readBytes()
        }
        // The size the provider recorded must equal the bytes that can actually be read back.
        assertEquals(photo.second, bytes.size.toLong())
        val mdt = Mdt.parse(bytes)!!
        assertTrue(mdt.hasTemperatureData)
        assertEquals(38400, mdt.framePixels!!.size)
        // A rotation of 90 with both flags false; in turningTheDeviceTurnsTheCapture, 90 is the
        // view's locked rotation.
        assertEquals(Mdt.RenderParams(false, false, 90), mdt.render)
        // The tolerance of 600 is 1% of the expected 60_000.
        assertEquals(60_000.0, mdt.extremes.maxMc.toDouble(), 600.0)
        assertTrue(android.graphics.BitmapFactory.decodeByteArray(mdt.jpg, 0, mdt.jpg.size).width == 720)
    }

    @Test
    fun videoIsRecordedAndPublished() {
        camera.plugIn(app)
        until { live.state.value.maxTempC != null }
        // While recording, the button's label turns to 停止.
        pressAbove("录像")
        shows("停止")
        val start = live.framesRcvd
        // At least 11 more frames must arrive before the recording is stopped.
        until(10_000) { live.framesRcvd > start + 10 }
        pressAbove("停止")
        shows("录像已保存到相册")
        val video = rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).single()
        assertTrue(video.first.endsWith(".mp4"))
        // The host's encoder passes the 720x960 NV12 frames through: the file holds whole frames.
        assertTrue(video.second >= 720 * 960 * 3 / 2 * 5)
        // A recording still running when the app is left is published too, and the USB receivers go.
        pressAbove("录像")
        shows("停止")
        val again = live.framesRcvd
        until(10_000) { live.framesRcvd > again + 10 }
        // The activity is destroyed while the second recording is still running.
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // The compose rule is not passed here because the activity is gone; two rows means the
        // interrupted recording was published.
        assertTrue(Host.runUntil(10_000) { rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size == 2 })
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) })
    }

    @Test
    fun leavingTheAppWhileLinkingNeverStartsTheStream() {
        // A first connect: no cached calibration, and its download stalls.
        java.io.File(live.getApplication<android.app.Application>().filesDir, "cali").deleteRecursively()
        // With stallCali set, the simulated camera does not complete the calibration file
        // download.
        camera.stallCali = true
        camera.plugIn(app)
        // Destroying the activity only after this command has gone out puts the exit in the middle
        // of the download.
        until { SimulatedMag160c.CMD_CALI_FILE in camera.commands }
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // The stalled download falls back to the bundled calibration after about 6 s.
        Host.runUntil(10_000) { false }
        // The fallback happened after the app was left, and it must not have gone on to start the
        // stream.
        assertTrue(!camera.streaming)
    }

    @Test
    fun turningTheDeviceTurnsTheCapture() {
        streaming()
        // Gravity mostly along −x gives the 90° grip.
        tilt(-9f, 1f)
        until(2_000) { DeviceOrientation.deg.value == 90 }
        // The shutter row turned with the device; the photo is taken as its button takes it.
        live.capturePhoto(compose.activity)
        shows("已保存到相册")
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val id = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        val mdt = Mdt.parse(app.contentResolver.openInputStream(ContentUris.withAppendedId(uri, id))!!.readBytes())!!
        // The locked 90° of the view plus the 90° grip.
        assertEquals(180, mdt.render.rotDeg)
        tilt(0f, 9.8f)
        // This is checked without polling, so the update must land during
        // sendSensorEventToListeners.
        assertEquals(0, DeviceOrientation.deg.value)
    }

    /** An accelerometer reading with gravity along the screen's x and y. */
    private fun tilt(gx: Float, gy: Float) {
        val sensors = app.getSystemService(SensorManager::class.java)!!
        // The reading goes to every listener on the default accelerometer, with a z of 1 and a
        // fixed timestamp.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(gx, gy, 1f)).setTimestamp(1L).build())
    }

    private fun surfaceCentre(): Int? {
        // Null until the surface has posted a bitmap; otherwise the ARGB value of its centre
        // pixel.
        val bmp = surface()?.lastPosted() ?: return null
        return bmp.getPixel(bmp.width / 2, bmp.height / 2)
    }
}
