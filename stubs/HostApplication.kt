package com.mellabex.thermal.stubs

import android.app.Application
import android.media.MediaFormat
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Stand-in for what a device's system offers the app from its start, installed as the
 * application under Robolectric (robolectric.properties): the MediaStore of [SizedMediaProvider]
 * and an H.264 encoder for the 960x720 NV12 frames of the video recorder (a pass-through codec:
 * the host has no real one).
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Robolectric.setupContentProvider(SizedMediaProvider::class.java, MediaStore.AUTHORITY)
        val frame = 960 * 720 * 3 / 2
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame) { input, output -> output.put(input) })
    }
}
