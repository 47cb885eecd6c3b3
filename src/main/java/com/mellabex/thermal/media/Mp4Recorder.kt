/*
 * Turns a live view of bitmaps into an MP4 file. start() makes a temporary file, an AVC encoder
 * (semi-planar YUV, 4 Mbit/s, 15 fps, a key frame every second) and a muxer. offerFrame() renders
 * each bitmap, converts it to NV12, queues it with a timestamp in µs since start() and drains the
 * output without waiting. stop() sends end-of-stream, drains with short waits and releases
 * everything. All of these run under one lock, so frames and stop never interleave.
 */
package com.mellabex.thermal.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records the live view as an H.264 MP4: each 320x240 frame is mirrored, rotated and scaled to
 * [w]x[h] with its marks burned in (as a photo is, see PhotoSaver.encodeRendered), converted to
 * NV12 and fed to a MediaCodec encoder whose output MediaMuxer writes to a temporary file.
 */
class Mp4Recorder(private val w: Int, private val h: Int) {
    var mirror = PhotoSaver.Mirror(false, false)
    var rotDeg = 0
    /** Marks in sensor coordinates, drawn onto the next frames. */
    @Volatile var marks: List<MarkerPainter.Mark> = emptyList()
    /**
     * These are volatile so other threads can read them without the lock; they are only written
     * while the lock is held.
     */
    @Volatile var isRecording = false; private set
    @Volatile var frameCount = 0; private set

    private val lock = Any()
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * This stays -1 until the encoder reports its output format. Sample writes and muxer.stop()
     * both depend on it.
     */
    private var track = -1
    private var file: File? = null
    private var startNs = 0L
    private val info = MediaCodec.BufferInfo()
    /**
     * NV12 holds w·h luma bytes plus w·h/2 interleaved chroma bytes; for 640x480 that is 307200 +
     * 153600 = 460800.
     */
    private val yuv = ByteArray(w * h * 3 / 2)
    private val argb = IntArray(w * h)

    fun start(): Boolean = synchronized(lock) {
        try {
            val f = File.createTempFile("rec_", ".mp4")
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 15)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            codec = c; file = f
            muxer = MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // These are reset for each recording, so counts and timestamps start from zero every
            // time.
            track = -1; frameCount = 0; startNs = System.nanoTime()
            isRecording = true
            true
        } catch (e: Exception) {
            DebugLog.log("rec", "start failed: $e")
            // release() tears down whatever was created before the failure, and start() reports
            // false.
            release(); false
        }
    }

    /** Encodes one frame; called on the camera's reader thread. */
    fun offerFrame(frame: Bitmap) {
        synchronized(lock) {
            val c = codec ?: return
            if (!isRecording) return
            try {
                val px = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
                // The marks are burned into the pixels so they appear in the video. The result is
                // rescaled only when its size differs from the encoder's w×h.
                val rendered = PhotoSaver.renderAnnotated(px, mirror, rotDeg, emptyList(), marks, frame.width, frame.height)
                val out = if (rendered.width == w && rendered.height == h) rendered
                    else Bitmap.createScaledBitmap(rendered, w, h, true)
                out.getPixels(argb, 0, w, 0, 0, w, h)
                toNv12()
                val idx = c.dequeueInputBuffer(TIMEOUT_US)
                if (idx >= 0) {
                    val buf = c.getInputBuffer(idx)!!
                    // At most the buffer's remaining room is copied, and the queued length is the
                    // buffer position after the put.
                    buf.clear(); buf.put(yuv, 0, minOf(yuv.size, buf.remaining()))
                    // The presentation time is the wall time since start(), in microseconds.
                    c.queueInputBuffer(idx, 0, buf.position(), (System.nanoTime() - startNs) / 1000, 0)
                    frameCount++
                }
                // This drain does not block, so the camera thread returns as soon as no output is
                // ready.
                drain(false)
            } catch (e: Exception) {
                DebugLog.log("rec", "frame failed: $e")
            }
        }
    }

    /** Ends the stream and returns the finished file, or null when nothing was recorded. */
    fun stop(): File? = synchronized(lock) {
        // With no codec, either start() never succeeded or stop() already ran, so the result is
        // null.
        val c = codec ?: return null
        isRecording = false
        val ok = try {
            val idx = c.dequeueInputBuffer(TIMEOUT_US)
            // When no input buffer frees up within 10 ms, no end-of-stream is queued, and
            // drain(true) then gives up after its retry limit.
            if (idx >= 0) c.queueInputBuffer(idx, 0, 0, (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            // The file is kept only if at least one frame was queued and the muxer received a
            // track.
            frameCount > 0 && track >= 0
        } catch (e: Exception) {
            DebugLog.log("rec", "stop failed: $e"); false
        }
        val f = file
        release()
        // A recording that failed or stayed empty has its temporary file deleted, and the caller
        // gets null.
        if (ok) f else { f?.delete(); null }
    }

    /**
     * The gallery name is built from the current local time, and the result is whatever saveVideo
     * returns.
     */
    fun publishToGallery(context: Context, file: File): String? =
        PhotoSaver.saveVideo(context, file, "MAG160C_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())}.mp4")

    private fun drain(endOfStream: Boolean) {
        val c = codec ?: return
        val m = muxer ?: return
        var tries = 0
        while (true) {
            val idx = c.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0)
            when {
                // The muxer may start only after its track is added. Output that arrives before
                // this is dropped, because track is still -1.
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { track = m.addTrack(c.outputFormat); m.start() }
                idx >= 0 -> {
                    val data = c.getOutputBuffer(idx)!!
                    // Codec-config buffers are not written as samples; the muxer takes that data
                    // from the output format added as the track.
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (info.size > 0 && track >= 0 && !config) {
                        data.position(info.offset); data.limit(info.offset + info.size)
                        m.writeSampleData(track, data, info)
                    }
                    c.releaseOutputBuffer(idx, false)
                    // Draining ends at the end-of-stream buffer, after the muxer has written the
                    // last sample.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                // Nothing ready: while recording go back to the camera, at the end wait a little.
                !endOfStream || ++tries > 50 -> return
            }
        }
    }

    /**
     * Only the top-left pixel of each 2×2 block supplies chroma, written as U then V after the
     * luma plane.
     */
    private fun toNv12() {
        var uv = w * h
        for (y in 0 until h) for (x in 0 until w) {
            val p = argb[y * w + x]
            val r = (p shr 16) and 0xff; val g = (p shr 8) and 0xff; val b = p and 0xff
            // These are BT.601 limited-range weights. For white (255,255,255), Y = ((220·255 +
            // 128) >> 8) + 16 = 219 + 16 = 235.
            yuv[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (y % 2 == 0 && x % 2 == 0) {
                yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
    }

    private fun release() {
        runCatching { codec?.stop() }; runCatching { codec?.release() }
        // muxer.stop() is only valid after muxer.start(), which happens together with addTrack, so
        // a track ≥ 0 marks a started muxer.
        if (track >= 0) runCatching { muxer?.stop() }
        runCatching { muxer?.release() }
        codec = null; muxer = null; track = -1
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
