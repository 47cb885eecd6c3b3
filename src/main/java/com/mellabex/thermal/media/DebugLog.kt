package com.mellabex.thermal.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostic text log: tees [log] lines to logcat and to one text file opened by
 * [startFile], plus an uncaught-exception handler that logs crashes before passing
 * them on to the previous handler.
 */
object DebugLog {
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
    private val fileFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)
    private val lock = Any()

    /** Size cap after which the log file is closed. */
    private const val MAX_BYTES = 4L * 1024 * 1024

    private var stream: OutputStream? = null
    private var outUri: Uri? = null
    private var bytesWritten = 0L
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /** Install the crash handler (once). Does NOT open any file — call [startFile] for that. */
    fun init(context: Context) {
        synchronized(lock) {
            if (previousHandler != null) return
            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                log("crash", "thread=$t ${Log.getStackTraceString(e)}")
                // The file is closed before the previous handler runs, so the crash line is on
                // disk if that handler ends the process.
                closeFile()
                previousHandler?.uncaughtException(t, e)
            }
        }
    }

    fun log(tag: String, msg: String) {
        // A logcat failure never stops the line from reaching the file.
        try { Log.d("MAG160C/$tag", msg) } catch (_: Exception) {}
        // The formatter is not thread-safe, and lines come from several threads.
        val line = "${synchronized(fmt) { fmt.format(Date()) }} [$tag] $msg\n"
        synchronized(lock) {
            // Without an open file the line goes to logcat only.
            val s = stream ?: return
            try {
                s.write(line.toByteArray())
                // Flushed per line so the file holds everything up to a crash.
                s.flush()
                // The cap counts characters of each line. Once it is exceeded the file is closed,
                // and later lines reach logcat only until [startFile] runs again.
                bytesWritten += line.length
                if (bytesWritten > MAX_BYTES) {
                    try { s.close() } catch (_: Exception) {}
                    stream = null
                    Log.w("MAG160C/log", "log capped at $MAX_BYTES bytes, closed")
                }
            } catch (e: Exception) {
                Log.w("MAG160C/$tag", "log write failed", e)
            }
        }
    }

    /**
     * Open a fresh session log (`debug_<ts>.log`). On API 29+ it tries, first wins,
     * `DCIM/MAG160C` then `Download/MAG160C` via MediaStore; otherwise it falls back to
     * the app-private external files dir. The first line written carries the full
     * wall-clock timestamp and device info.
     *
     * Returns a human-readable sink description.
     */
    fun startFile(context: Context): String {
        val name = "debug_${fileFmt.format(Date())}.log"
        // Any previous session is closed first. [closeFile] takes the same lock, so it is called
        // before entering it.
        closeFile()
        synchronized(lock) {
            // The counter restarts so the cap applies to each file separately.
            bytesWritten = 0
            val app = context.applicationContext
            var sink = "(log unavailable)"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val b = openSink(app, name, "${Environment.DIRECTORY_DCIM}/MAG160C")
                if (b != null) {
                    val (uri, os) = b
                    outUri = uri; stream = os; sink = "DCIM/MAG160C/$name"
                }
                // Downloads is tried only when the DCIM insert or open was refused.
                if (stream == null) {
                    val b2 = openSink(app, name, "${Environment.DIRECTORY_DOWNLOADS}/MAG160C")
                    if (b2 != null) {
                        val (uri, os) = b2
                        outUri = uri; stream = os; sink = "Download/MAG160C/$name (DCIM rejected for text/plain)"
                    }
                }
            }
            if (stream == null) {   // pre-Q device, or every MediaStore location refused
                try {
                    // A failed `mkdirs` is not checked here; it surfaces as an exception from
                    // `FileOutputStream` below.
                    val dir = File(app.getExternalFilesDir(null), "MAG160C").apply { mkdirs() }
                    val f = File(dir, name)
                    outUri = Uri.fromFile(f)
                    stream = FileOutputStream(f)
                    sink = "${f.absolutePath} (app-private; fetch via PC)"
                } catch (e: Exception) {
                    Log.w("MAG160C/log", "all log sinks failed", e)
                    // Stream stays null, so later [log] calls write to logcat only.
                    return sink
                }
            }
            try {
                // A failed header write leaves the sink open for later lines.
                stream?.write(
                    ("MAG160C debug ${fileFmt.format(Date())} sdk=${Build.VERSION.SDK_INT} " +
                        "dev=${Build.MANUFACTURER} ${Build.MODEL} sink=$sink\n").toByteArray()
                )
                stream?.flush()
            } catch (e: Exception) {
                Log.w("MAG160C/log", "header write failed", e)
            }
            return sink
        }
    }

    /** Open one MediaStore text sink under [relativePath]. Returns
     *  (rowUri, stream) or null if the insert/open was rejected. */
    private fun openSink(ctx: Context, name: String, relativePath: String): Pair<Uri, OutputStream>? {
        return try {
            val v = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
            // A null row means the resolver refused the insert; returning null lets the caller try
            // the next location.
            val uri = ctx.contentResolver.insert(MediaStore.Files.getContentUri("external"), v)
                ?: return null
            val os = ctx.contentResolver.openOutputStream(uri) ?: return null
            uri to os
        } catch (e: Exception) {
            Log.w("MAG160C/log", "sink $relativePath failed: $e")
            null
        }
    }

    /** Flush and close any open log file and forget the sink. */
    fun closeFile() {
        synchronized(lock) {
            try { stream?.flush(); stream?.close() } catch (_: Exception) {}
            stream = null
            outUri = null
        }
    }
}
