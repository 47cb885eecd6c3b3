package com.mellabex.thermal.media

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Encodes sensor frames to JPEG, maps marker coordinates between sensor and photo space,
 * and publishes photos, `.mdt` files and videos to DCIM/MAG160C via MediaStore.
 */
object PhotoSaver {

    const val FRAME_W = 320
    const val FRAME_H = 240
    /** Upscale factor for rendered photos: the annotated JPEG is RENDER_SCALE× the frame size. */
    const val RENDER_SCALE = 3

    /**
     * Locale.ENGLISH keeps the digits in the file name ASCII under any device locale.
     */
    private val TIME_FMT = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)

    fun fileName(now: Date = Date()): String =
        "MAG160C_${TIME_FMT.format(now)}.jpg"

    /** Encode an ARGB frame buffer of w×h pixels as JPEG. */
    fun encodeJpeg(frame: IntArray, w: Int = FRAME_W, h: Int = FRAME_H, quality: Int = 92): ByteArray =
        encodeJpeg(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(frame, 0, w, 0, 0, w, h)
        }, quality)

    /** JPEG-compress an already built bitmap. */
    fun encodeJpeg(bmp: Bitmap, quality: Int = 92): ByteArray {
        // Initial capacity is only a size guess: 320×240 / 4 = 19200 bytes; the stream grows as
        // needed.
        val out = ByteArrayOutputStream(bmp.width * bmp.height / 4)
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /** Horizontal / vertical flip applied to a frame. */
    data class Mirror(val flipH: Boolean, val flipV: Boolean)

    /** Flip, rotate and upscale the frame by [RENDER_SCALE], draw the probe and extreme
     *  marks on it and encode the result as JPEG. */
    fun encodeRendered(
        frame: IntArray,
        mirror: Mirror = Mirror(false, false),
        rotDeg: Int = 0,
        probes: List<ProbeMark> = emptyList(),
        extremes: List<MarkerPainter.Mark> = emptyList(),
        w: Int = FRAME_W,
        h: Int = FRAME_H,
        quality: Int = 95,
    ): ByteArray = encodeJpeg(renderAnnotated(frame, mirror, rotDeg, probes, extremes, w, h), quality)

    /** The bitmap [encodeRendered] encodes; video frames (Mp4Recorder) use it as it is. */
    fun renderAnnotated(
        frame: IntArray,
        mirror: Mirror,
        rotDeg: Int,
        probes: List<ProbeMark>,
        extremes: List<MarkerPainter.Mark>,
        w: Int = FRAME_W,
        h: Int = FRAME_H,
    ): Bitmap {
        var bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(frame, 0, w, 0, 0, w, h) }
        if (mirror.flipH || mirror.flipV) {
            val m = android.graphics.Matrix().apply {
                // Scaling by -1 about the centre flips the image in place, so it stays within the
                // w×h bounds.
                setScale(if (mirror.flipH) -1f else 1f, if (mirror.flipV) -1f else 1f, w / 2f, h / 2f)
            }
            bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true)
        }
        val rot = normalizeDeg(rotDeg)
        if (rot != 0) bmp = rotateBitmap(bmp, rot)
        // Upscale by RENDER_SCALE before the marks are drawn.
        val pw = bmp.width * RENDER_SCALE
        val ph = bmp.height * RENDER_SCALE
        // Canvas needs a mutable bitmap, so even the unscaled case is copied with isMutable =
        // true.
        val out = if (bmp.width == pw && bmp.height == ph) bmp.copy(Bitmap.Config.ARGB_8888, true)
            else Bitmap.createScaledBitmap(bmp, pw, ph, true)
        val marks = ArrayList<MarkerPainter.Mark>(probes.size + extremes.size)
        for (p in probes) {
            val (mx, my) = sensorToPhoto(p.x, p.y, mirror, rot, pw, ph)
            marks += MarkerPainter.Mark(mx, my, p.label, p.tempC)
        }
        for (e in extremes) {
            // Extreme positions are truncated to whole sensor pixels before mapping to the pixel
            // centre.
            val (mx, my) = sensorToPhoto(e.x.toInt(), e.y.toInt(), mirror, rot, pw, ph)
            marks += MarkerPainter.Mark(mx, my, e.label, e.tempC, e.tint)
        }
        // Mark size scales with the longer photo side: 960×720 gives 960/320 = 3.
        if (marks.isNotEmpty()) MarkerPainter.drawOn(Canvas(out), marks, pw, ph, pw.coerceAtLeast(ph) / 320f)
        return out
    }

    data class ProbeMark(val x: Int, val y: Int, val label: String, val tempC: Float)

    /** Snap [deg] to the nearest right angle (0, 90, 180 or 270). */
    fun normalizeDeg(deg: Int): Int {
        // Double modulo folds negative angles into 0..359, so -90 becomes 270.
        val d = ((deg % 360) + 360) % 360
        // Ties go to the larger angle: 44 snaps to 0, 45 to 90, and 315 wraps back to 0.
        return when (d) { in 45..134 -> 90; in 135..224 -> 180; in 225..314 -> 270; else -> 0 }
    }

    /** Rotation a capture bakes in: display rotation plus grip angle, snapped to a right angle. */
    fun captureRotation(displayRot: Int, gripDeg: Int): Int = normalizeDeg(displayRot + gripDeg)

    private fun rotateBitmap(src: Bitmap, rot: Int): Bitmap {
        val w = src.width; val h = src.height
        val swap = rot == 90 || rot == 270
        val w2 = if (swap) h else w; val h2 = if (swap) w else h
        val m = android.graphics.Matrix().apply {
            // Rotating about the source centre leaves the image off-origin when width and height
            // swap; the translation recentres it in the w2×h2 box, e.g. 320×240 at 90° shifts by
            // (-40, +40).
            setRotate(rot.toFloat(), w / 2f, h / 2f)
            postTranslate((w2 - w) / 2f, (h2 - h) / 2f)
        }
        return Bitmap.createBitmap(src, 0, 0, w, h, m, true)
    }

    /** Sensor pixel (160×120 grid) → photo pixel (photoW×photoH) under the given mirror and
     *  rotation, using the pixel centre. */
    fun sensorToPhoto(sx: Int, sy: Int, mirror: Mirror, rotDeg: Int, photoW: Int, photoH: Int): FloatArray {
        // Marks use the 160×120 grid regardless of the frame size; adding 0.5 targets the pixel
        // centre, so sensor (0,0) gives u = 0.5/160 = 0.003125.
        var u = (sx + 0.5f) / 160f                           // normalised, 0..1
        var v = (sy + 0.5f) / 120f
        if (mirror.flipH) u = 1f - u
        if (mirror.flipV) v = 1f - v
        val (ru, rv) = when (normalizeDeg(rotDeg)) {
            // Clockwise quarter turn: sensor (0,0) at 90° lands near the photo's top-right, at ru
            // ≈ 0.996, rv ≈ 0.003.
            90 -> 1f - v to u
            180 -> 1f - u to 1f - v
            270 -> v to 1f - u
            else -> u to v
        }
        return floatArrayOf(ru * photoW, rv * photoH)
    }

    /** Inverse of [sensorToPhoto] — photo pixel → sensor pixel, clamped to the 160×120 grid. */
    fun photoToSensor(px: Int, py: Int, mirror: Mirror, rotDeg: Int, photoW: Int, photoH: Int): Pair<Int, Int> {
        val ru = (px + 0.5f) / photoW; val rv = (py + 0.5f) / photoH
        var u: Float; var v: Float
        when (normalizeDeg(rotDeg)) {
            // Undo the rotation first and the mirror second, the reverse of the order used in
            // sensorToPhoto.
            90 -> { u = rv; v = 1f - ru }
            180 -> { u = 1f - ru; v = 1f - rv }
            270 -> { u = 1f - rv; v = ru }
            else -> { u = ru; v = rv }
        }
        if (mirror.flipH) u = 1f - u
        if (mirror.flipV) v = 1f - v
        // Clamping keeps photo pixels outside photoW×photoH inside the grid; inside the photo u
        // stays below 1, so the result is at most 159.
        val sx = (u * 160f).toInt().coerceIn(0, 159)
        val sy = (v * 120f).toInt().coerceIn(0, 119)
        return sx to sy
    }

    /** Pack the first 19200 NUC samples as 16-bit little-endian values (38400 bytes),
     *  each clamped to 0..65535. */
    fun packNucForPhoto(nuc160: IntArray): ByteArray {
        // 19200 samples is one 160×120 grid; extra samples are ignored.
        require(nuc160.size >= 19200) { "expected 19200 NUC samples, got ${nuc160.size}" }
        val out = ByteArray(38400)
        for (i in 0 until 19200) {
            // Out-of-range values saturate: -5 becomes 0 and 70000 becomes 65535.
            val v = nuc160[i].coerceIn(0, 65535)
            // Low byte first: 0x1234 is stored as 0x34, 0x12.
            out[i * 2] = (v and 0xFF).toByte()
            out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return out
    }

    /** Inverse of [packNucForPhoto]: reads up to 19200 little-endian 16-bit samples, fewer
     *  if [bytes] is shorter. */
    fun unpackNuc(bytes: ByteArray): IntArray {
        // An odd trailing byte is ignored.
        val n = minOf(19200, bytes.size / 2)
        val out = IntArray(n)
        for (i in 0 until n) {
            // Masking with 0xFF stops the signed byte from sign-extending into the upper bits.
            out[i] = (bytes[i * 2].toInt() and 0xFF) or ((bytes[i * 2 + 1].toInt() and 0xFF) shl 8)
        }
        return out
    }

    /**
     * Draw [marks] onto an existing JPEG and re-encode it. [marks] are in sensor coordinates
     * and are mapped to photo pixels with [sensorToPhoto]. Returns [jpg] unchanged when there
     * is nothing to draw or the image cannot be decoded.
     */
    fun annotateJpeg(jpg: ByteArray, marks: List<MarkerPainter.Mark>, mirror: Mirror = Mirror(false, false), rotDeg: Int = 0): ByteArray {
        if (marks.isEmpty()) return jpg
        val bmp = android.graphics.BitmapFactory.decodeByteArray(jpg, 0, jpg.size) ?: return jpg
        // decodeByteArray returns an immutable bitmap, so a mutable copy is needed for Canvas.
        val out = bmp.copy(Bitmap.Config.ARGB_8888, true) ?: return jpg
        val mapped = marks.map { m ->
            val (sx, sy) = sensorToPhoto(m.x.toInt().coerceIn(0, 159), m.y.toInt().coerceIn(0, 119), mirror, rotDeg, out.width, out.height)
            MarkerPainter.Mark(sx, sy, m.label, m.tempC, m.tint)
        }
        MarkerPainter.drawOn(Canvas(out), mapped, out.width, out.height, out.width.coerceAtLeast(out.height) / 320f)
        return encodeJpeg(out)
    }

    /**
     * Save the `.mdt` bytes into DCIM/MAG160C via MediaStore; returns the content Uri string,
     * or null on failure (the inserted row is deleted again).
     */
    fun saveMdt(context: Context, mdt: ByteArray, displayName: String): String? {
        val cr = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            // The .mdt bytes are registered with the JPEG image type in the Images collection.
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/MAG160C")
                // IS_PENDING hides the entry from other apps until it is fully written; below API
                // 29 neither column is set.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            cr.openOutputStream(uri)?.use { it.write(mdt) }
        } catch (e: Exception) {
            cr.delete(uri, null, null); return null
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                cr.update(uri, values, null, null)
            }
        } catch (e: Exception) {
            cr.delete(uri, null, null); return null
        }
        return uri.toString()
    }

    /**
     * Publish a finished video file into DCIM/MAG160C/ via MediaStore; returns the content
     * Uri string, or null on failure.
     */
    fun saveVideo(context: Context, src: java.io.File, displayName: String): String? {
        // Rejecting a missing or empty file before inserting avoids creating a row with no
        // content.
        if (!src.isFile || src.length() == 0L) return null
        val cr = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DCIM + "/MAG160C")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            // One try covers both the copy and the publish step, so a failure in either deletes
            // the row.
            cr.openOutputStream(uri)?.use { os -> java.io.FileInputStream(src).use { it.copyTo(os) } }
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                cr.update(uri, values, null, null)
            }
            uri.toString()
        } catch (e: Exception) {
            DebugLog.log("rec", "video publish failed: $e"); cr.delete(uri, null, null); null
        }
    }

    /**
     * Same flow as saveMdt: insert a pending row, write, then clear IS_PENDING; any failure
     * deletes the row and returns null.
     */
    fun saveJpeg(context: Context, jpg: ByteArray, displayName: String): String? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DCIM + "/MAG160C")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        try {
            context.contentResolver.openOutputStream(uri)?.use { it.write(jpg) }
        } catch (e: Exception) {
            context.contentResolver.delete(uri, null, null); return null
        }
        // Publish failure must not orphan the row: the file would stay IS_PENDING=1.
        // Roll back and report failure.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                context.contentResolver.update(uri, done, null, null)
            }
        } catch (e: Exception) {
            context.contentResolver.delete(uri, null, null); return null
        }
        return uri.toString()
    }
}
