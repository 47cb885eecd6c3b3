package com.mellabex.thermal.stubs

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.provider.MediaStore
import com.mellabex.thermal.net.RemoteHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSensor

/**
 * Stand-in for what a device's system offers the app from its start, installed as the
 * application under Robolectric (robolectric.properties): the MediaStore of [SizedMediaProvider],
 * an H.264 encoder for the 960x720 NV12 frames of the video recorder (a pass-through codec: the
 * host has no real one), a back camera for the PiP preview and an accelerometer. The remote
 * host's beacon goes to this machine only.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RemoteHost.beaconAddress = "127.0.0.1"
        Robolectric.setupContentProvider(SizedMediaProvider::class.java, MediaStore.AUTHORITY)
        val frame = 960 * 720 * 3 / 2
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(getSystemService(CameraManager::class.java)).addCamera("0", back)
        shadowOf(getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame) { input, output -> output.put(input) })
    }
}
