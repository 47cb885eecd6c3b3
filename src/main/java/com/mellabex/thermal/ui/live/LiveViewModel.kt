/*
 * Drives the live thermal-camera screen: it opens a USB camera session, publishes one immutable
 * LiveState snapshot, and forwards each frame to the screen, a video recorder and a remote host. A
 * connect attempt takes connectMutex and holds it until the session listener reports the first
 * frame, ERROR or IDLE; each attempt's generation number keeps late callbacks from acting on a
 * newer attempt. A background loop samples temperatures every 400 ms under tempsLock and fills in
 * extremes and probe readings. Taps add or remove probes, and capturePhoto or toggleRecording save
 * the current view with its markers. The USB receivers registered in init are unregistered in
 * onCleared.
 */
package com.mellabex.thermal.ui.live

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mellabex.thermal.core.FrameStream
import com.mellabex.thermal.core.TempMath
import com.mellabex.thermal.media.DebugLog
import com.mellabex.thermal.media.MarkerPainter
import com.mellabex.thermal.media.Mdt
import com.mellabex.thermal.media.Mp4Recorder
import com.mellabex.thermal.media.PhotoSaver
import com.mellabex.thermal.net.RemoteHost
import com.mellabex.thermal.ui.DeviceOrientation
import com.mellabex.thermal.usb.IrSession
import com.mellabex.thermal.usb.UsbTransport
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Chooses which extreme markers are drawn and stored; fromOrdinal falls back to BOTH for an
     * out-of-range ordinal, so fromOrdinal(7) gives BOTH.
     */
    enum class TraceMode {
        MAX, MIN, BOTH, NONE;
        val showsMax get() = this == MAX || this == BOTH
        val showsMin get() = this == MIN || this == BOTH
        companion object {
            fun fromOrdinal(v: Int) = entries.getOrElse(v) { BOTH }
        }
    }

    /**
     * x and y are sensor pixel coordinates, indexed as x + y * 160 elsewhere; tempC is null until
     * a temperature sample covers the probe.
     */
    data class ProbePoint(val x: Int, val y: Int, val label: String, val tempC: Float?)

    /**
     * Every change builds a new snapshot with copy. maxPos and minPos are linear indices into the
     * 160-wide sensor grid and are -1 until the first sample. pipXf and pipYf are fractions kept
     * in 0..1 by setPipPos.
     */
    data class LiveState(
        val connected: Boolean = false,
        val streaming: Boolean = false,
        val status: String = "",

        val paletteIndex: Int = 2,
        val zoom: Int = 1,
        val centerTempC: Float? = null,
        val maxTempC: Float? = null,
        val minTempC: Float? = null,
        val maxPos: Int = -1,
        val minPos: Int = -1,
        val identity: IrSession.CameraIdentity? = null,

        val traceMode: TraceMode = TraceMode.BOTH,
        val probes: List<ProbePoint> = emptyList(),
        val pipOn: Boolean = false,
        val pipSizeIndex: Int = 1,
        val pipXf: Float = 1f,
        val pipYf: Float = 0f,
    )

    companion object {
        /**
         * pipSizeIndex indexes this array, and cyclePipSize wraps around its length.
         */
        val PIP_WIDTHS_DP = intArrayOf(96, 128, 160)
        const val PIP_RIGHT_MARGIN_DP = 32
        const val RECORD_SCALE = 3
    }

    private val _state = MutableStateFlow(LiveState())
    val state: StateFlow<LiveState> = _state

    /**
     * Counts frames delivered by the session. While it is zero, a frame is treated as the first
     * one and releases the connect lock.
     */
    @Volatile var framesRcvd = 0
        private set

    /**
     * The most recent rendered ARGB frame. capturePhoto returns without saving while this is null,
     * and a detach sets it back to null.
     */
    @Volatile var latestFrame: IntArray? = null
        private set

    private val session = IrSession(app)

    val remoteHost = RemoteHost(
        Build.MODEL ?: "Android",
        0L,
    )

    private var usbReceiver: BroadcastReceiver? = null
    private var usbDetachReceiver: BroadcastReceiver? = null
    /**
     * connectMutex is held for one whole attempt. connectGeneration rises with each attempt,
     * connectOwnerGeneration names the attempt that holds the lock (-1 for none), and
     * generationOfAttempt is the generation that listener callbacks release, since they carry none
     * of their own.
     */
    private val connectMutex = Mutex()
    @Volatile private var connectInFlightUi = false
    private var connectGeneration = 0
    @Volatile private var connectOwnerGeneration = -1
    @Volatile private var generationOfAttempt = -1
    /**
     * Time of the last connect() that passed the 800 ms debounce.
     */
    private var lastConnectMs = 0L

    /**
     * Consecutive session errors. They set nextConnectAllowedMs, before which connect() defers
     * itself instead of trying.
     */
    private var connectFailures = 0
    private var nextConnectAllowedMs = 0L
    private var retryJob: Job? = null

    /**
     * The new retry is launched before the old one is cancelled, so only the latest retry stays
     * pending. Calling with 1500 and then 300 leaves only the 300 ms retry. The retry does nothing
     * if the session is already streaming.
     */
    private fun scheduleRetry(delayMs: Long) {
        val previous = retryJob
        retryJob = viewModelScope.launch {
            delay(delayMs)
            if (!session.isStreaming) connect()
        }
        previous?.cancel()
    }

    /**
     * Unlocks only when gen still owns the lock. Resetting the owner to -1 makes a second release
     * for the same attempt do nothing, for example a first frame followed later by IDLE.
     */
    private fun releaseConnectLock(gen: Int) {
        if (gen == connectOwnerGeneration && connectMutex.isLocked) {
            connectOwnerGeneration = -1
            runCatching { connectMutex.unlock() }
        }
    }

    private val sessionListener = object : IrSession.Listener {
        override fun onStateChanged(state: IrSession.State, message: String?) {
            DebugLog.log("vm", "session state $state msg=$message")
            when (state) {
                IrSession.State.STREAMING -> {
                    // A successful stream clears the failure count and any backoff window.
                    connectFailures = 0; nextConnectAllowedMs = 0L
                }
                IrSession.State.ERROR -> {
                    connectInFlightUi = false
                    releaseConnectLock(generationOfAttempt)
                    connectFailures++
                    val backoff = minOf(10_000L, 500L shl minOf(connectFailures, 5))
                    nextConnectAllowedMs = SystemClock.elapsedRealtime() + backoff
                    DebugLog.log("vm", "next connect in $backoff ms (failures=$connectFailures)")
                    scheduleRetry(backoff)
                }
                IrSession.State.IDLE -> {
                    connectInFlightUi = false
                    releaseConnectLock(generationOfAttempt)
                }
                else -> {}
            }
            // Both flags follow STREAMING alone. The status text is replaced on every state
            // change, and a null message clears it; IDLE, sent when the reader loop ends, keeps
            // the status it finds, so an unplug's "no_device" stays.
            _state.value = _state.value.copy(
                connected = state == IrSession.State.STREAMING,
                streaming = state == IrSession.State.STREAMING,
                status = if (state == IrSession.State.IDLE) _state.value.status else message ?: ""
            )
        }

        override fun onFrameReady(argb: IntArray) {
            // On the first frame the attempt counts as finished, so the in-flight flag and the
            // connect lock are released here.
            if (framesRcvd == 0) {
                DebugLog.log("vm", "first rendered frame -> UI")
                connectInFlightUi = false
                releaseConnectLock(generationOfAttempt)
            }
            framesRcvd++
            latestFrame = argb
        }

        override fun onIdentity(identity: IrSession.CameraIdentity) {
            _state.value = _state.value.copy(identity = identity)
        }
    }

    init {
        // The listener is attached before any connect() can start the session.
        session.setListener(sessionListener)

        val ctx = getApplication<Application>()
        usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                val dev = usbDeviceFrom(intent)
                val vid = dev?.vendorId ?: 0
                // Only the camera's vendor ID starts a connect. An intent with no device reads as
                // vid 0 and is ignored.
                if (vid != UsbTransport.VENDOR_ID) return
                DebugLog.log("vm", String.format(Locale.US, "usb attached vid=0x%04X", vid))
                // An attach during streaming or during a running attempt would only collide with
                // that attempt.
                if (!session.isStreaming && !connectInFlightUi) {
                    connect()
                } else {
                    DebugLog.log("vm", "attach ignored: session already up/starting")
                }
            }
        }
        // From API 33 a receiver needs an explicit export flag. Older versions get 0.
        ctx.registerReceiver(
            usbReceiver,
            IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED),
            if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0
        )

        usbDetachReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                val dev = usbDeviceFrom(intent)
                val vid = dev?.vendorId ?: 0
                DebugLog.log("vm", String.format(Locale.US, "usb detached vid=0x%04X", vid))
                // Clearing latestFrame stops capturePhoto from saving a frame of the camera that
                // was unplugged.
                if (vid == UsbTransport.VENDOR_ID) {
                    session.stop()
                    latestFrame = null
                    _state.value = _state.value.copy(connected = false, streaming = false, status = "no_device")
                }
            }
        }
        ctx.registerReceiver(
            usbDetachReceiver,
            IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
            if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0
        )

        // Each 320x240 ARGB frame is copied into a new bitmap. The markers are recomputed from the
        // current state for every frame, so probes and extremes in the video follow the live view.
        // The marker summary is logged once, before the first frame is encoded.
        session.recorderHook = { argb ->
            val rec = recorder
            if (rec != null && rec.isRecording) {
                val img = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
                img.setPixels(argb, 0, 320, 0, 0, 320, 240)
                rec.marks = probesAsMarks()
                if (rec.frameCount == 0) {
                    val st = _state.value
                    DebugLog.log("rec", "annotation: ${rec.marks.size} markers burned into video frames " +
                        "(probes=${st.probes.size} trace=${st.traceMode} " +
                        "minPos=${st.minPos} maxPos=${st.maxPos} minC=${st.minTempC} maxC=${st.maxTempC})")
                }
                rec.offerFrame(img)
            }
        }
        // A raw frame is HEADER bytes followed by 160x120 16-bit pixels, 38400 bytes in all.
        // Shorter frames are dropped, and only the pixel part is sent to the remote host.
        session.rawHook = { raw ->
            if (raw.size >= FrameStream.HEADER + 160 * 120 * 2) {
                remoteHost.offerFrame(raw.copyOfRange(FrameStream.HEADER, FrameStream.HEADER + 160 * 120 * 2))
            }
        }

        // Builds the per-frame metadata from the session's FFC phase, last shutter and temperature
        // readiness.
        remoteHost.frameMeta = {
            RemoteHost.FrameMeta(
                session.ffcPhase(),
                session.lastShutter(),
                session.tempsReady(),
            )
        }
    }

    fun clearTransientStatus() {
        // Only save and record results are cleared. "recording", "no_device", "no_permission" and
        // "connect_fail" stay.
        if (_state.value.status in setOf("saved", "save_fail", "rec_done", "rec_fail", "rec_save_fail")) {
            _state.value = _state.value.copy(status = "")
        }
    }

    @Volatile var enhanceLevel = 0

    /**
     * The level is clamped to 0..32 and scaled by 8 for the session, so level 5 sends 40 and level
     * 40 is clamped to 32 and sends 256.
     */
    fun applyEnhanceLevel(level: Int) {
        enhanceLevel = level.coerceIn(0, 32)
        session.setEnhanceStrength(enhanceLevel * 8)
    }

    fun isRemoteHostRunning(): Boolean = remoteHost.isRunning

    /**
     * Returns false only when enabling is asked for without a streaming session. The FFC request
     * handler is set before the host starts. Disabling always succeeds.
     */
    fun setRemoteHostEnabled(enabled: Boolean): Boolean {
        return if (enabled) {
            if (!session.isStreaming) false
            else {
                remoteHost.onFfcRequest = { triggerFfc() }
                remoteHost.start()
                true
            }
        } else { remoteHost.stop(); true }
    }

    override fun onCleared() {
        // The receivers hold this model. A recording still running is finished and published on
        // a thread of its own, since viewModelScope is already cancelled here.
        val ctx = getApplication<Application>()
        // The receivers are unregistered first, so an attach during teardown cannot start a new
        // connect.
        usbReceiver?.let { ctx.unregisterReceiver(it) }; usbDetachReceiver?.let { ctx.unregisterReceiver(it) }
        // recorder is set to null before stop(), so the recorder hook stops offering frames to a
        // recorder that is closing.
        recorder?.let { rec -> recorder = null; rec.stop()?.let { tmp -> thread { runCatching { rec.publishToGallery(ctx, tmp) }; tmp.delete() } } }
        remoteHost.stop()
        session.destroy()
        super.onCleared()
    }

    /**
     * API 33 added the typed getParcelableExtra. Older versions use the deprecated untyped call.
     */
    private fun usbDeviceFrom(i: Intent?): UsbDevice? =
        if (Build.VERSION.SDK_INT >= 33)
            i?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else @Suppress("DEPRECATION") i?.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    /**
     * Two gates come before any work. Within 800 ms of the last passed call, for example 300 ms
     * later, the wait is 500 ms and a retry is set for 550 ms. Inside the error backoff window,
     * the retry is set for the remaining time plus 50 ms. lastConnectMs moves only after both
     * gates pass.
     */
    fun connect() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastConnectMs < 800) {
            val wait = 800 - (now - lastConnectMs)
            DebugLog.log("vm", "connect() debounced, retry in $wait ms")
            if (!session.isStreaming) scheduleRetry(50 + wait)
            return
        }
        if (now < nextConnectAllowedMs) {
            val wait = nextConnectAllowedMs - now
            DebugLog.log("vm", "connect() backed off for $wait ms (failures=$connectFailures)")
            if (!session.isStreaming) scheduleRetry(50 + wait)
            return
        }
        lastConnectMs = now
        if (session.isStreaming) { DebugLog.log("vm", "connect() skipped: already streaming"); return }
        if (connectInFlightUi)   { DebugLog.log("vm", "connect() skipped: attempt in flight"); return }
        connectInFlightUi = true
        // Each attempt gets a fresh generation before taking the lock, and the permission callback
        // compares against it.
        val gen = ++connectGeneration
        if (!connectMutex.tryLock()) {
            DebugLog.log("vm", "connect() skipped: attempt already running"); connectInFlightUi = false; return
        }
        connectOwnerGeneration = gen
        generationOfAttempt = gen
        try {
            DebugLog.log("vm", "connect()")
            val ctx = getApplication<Application>()
            val transport = UsbTransport(ctx)
            val dev = transport.findDevice()
            // With no device, the lock is released and a new search is scheduled after 1.5 s.
            if (dev == null) {
                connectInFlightUi = false
                if (session.isStreaming) {
                    DebugLog.log("vm", "no_device ignored: a session is already streaming"); return
                }
                DebugLog.log("vm", "no_device")
                _state.value = _state.value.copy(connected = false, streaming = false, status = "no_device")
                releaseConnectLock(gen)
                scheduleRetry(1500)
                return
            }
            // The callback may run much later. A newer connect() makes this generation stale, and
            // that stale callback then does nothing.
            transport.requestPermission { granted ->
                try {
                    if (gen != connectGeneration) {
                        DebugLog.log("vm", "stale permission callback (gen=$gen) ignored"); return@requestPermission
                    }
                    if (granted) {
                        // A missing or unreadable asset gives an empty array and the session still
                        // starts. The lock stays held until the listener reports the outcome.
                        val ddt = runCatching { ctx.assets.open("mag160c.ddt").use { it.readBytes() } }.getOrDefault(ByteArray(0))
                        DebugLog.log("vm", "permission ok, ddt ${ddt.size} bytes, starting session")
                        session.start(ddt)
                    } else {
                        DebugLog.log("vm", "permission denied")
                        _state.value = _state.value.copy(connected = false, status = "no_permission")
                        connectInFlightUi = false; releaseConnectLock(gen)
                    }
                } catch (e: Exception) {
                    DebugLog.log("vm", "permission flow failed: $e")
                    _state.value = _state.value.copy(connected = false, status = "connect_fail")
                    connectInFlightUi = false; releaseConnectLock(gen)
                }
            }
        } catch (e: Exception) {
            DebugLog.log("vm", "connect failed: $e")
            _state.value = _state.value.copy(connected = false, status = "connect_fail")
            // This handles an exception thrown before the permission request was made, and unlocks
            // the mutex directly.
            connectMutex.unlock(); connectInFlightUi = false
        }
    }

    fun disconnect() {
        session.stop()
    }

    fun triggerFfc() = session.triggerFfc()
    /**
     * The palette is applied in the session and mirrored in the state for the UI.
     */
    fun setPalette(index: Int) {
        session.setPalette(index)
        _state.value = _state.value.copy(paletteIndex = index)
    }

    fun setZoom(z: Int) {
        // Zoom is kept in 1..4.
        _state.value = _state.value.copy(zoom = z.coerceIn(1, 4))
    }

    /**
     * The last visible trace mode. NONE is never stored, so toggling back on restores the earlier
     * choice.
     */
    private var lastTraceMode: TraceMode = TraceMode.BOTH

    /**
     * Switches all extreme markers between NONE and the remembered mode, for example MIN, then
     * NONE, then MIN again.
     */
    fun toggleMaxTrace() {
        val s = _state.value
        if (s.traceMode == TraceMode.NONE) {
            _state.value = s.copy(traceMode = lastTraceMode)
        } else {
            lastTraceMode = s.traceMode
            _state.value = s.copy(traceMode = TraceMode.NONE)
        }
    }

    fun setTraceMode(mode: TraceMode) {
        if (mode != TraceMode.NONE) lastTraceMode = mode
        _state.value = _state.value.copy(traceMode = mode)
    }
    fun togglePip() { _state.value = _state.value.copy(pipOn = !_state.value.pipOn) }
    /**
     * Steps through the widths 0, 1, 2, then back to 0.
     */
    fun cyclePipSize() { _state.value = _state.value.copy(pipSizeIndex = (_state.value.pipSizeIndex + 1) % PIP_WIDTHS_DP.size) }
    fun setPipPos(xf: Float, yf: Float) {
        _state.value = _state.value.copy(pipXf = xf.coerceIn(0f, 1f), pipYf = yf.coerceIn(0f, 1f))
    }

    /**
     * Probes without a temperature are skipped. An extreme index becomes x and y on the 160-wide
     * grid, so maxPos 4815 gives x 15, y 30. An extreme is added only when its mode shows it and a
     * sample exists.
     */
    private fun probesAsMarks(): List<MarkerPainter.Mark> {
        val st = _state.value
        val out = ArrayList<MarkerPainter.Mark>(st.probes.size + 2)
        for (p in st.probes) {
            val t = p.tempC ?: continue
            out.add(MarkerPainter.Mark(p.x, p.y, p.label, t))
        }
        if (st.traceMode.showsMax && st.maxPos >= 0 && st.maxTempC != null) {
            out.add(MarkerPainter.Mark(st.maxPos % 160, st.maxPos / 160, "MAX", st.maxTempC, -1))
        }
        if (st.traceMode.showsMin && st.minPos >= 0 && st.minTempC != null) {
            out.add(MarkerPainter.Mark(st.minPos % 160, st.minPos / 160, "MIN", st.minTempC, -1))
        }
        return out
    }

    /**
     * Runs on the calling thread and does nothing until a frame has arrived. The rendered JPEG is
     * wrapped together with the raw pixels, probe and extreme data, the NUC pixels and the mirror
     * and rotation into one Mdt file.
     */
    fun capturePhoto(context: Context, density: Float = 2f) {
        val frame = latestFrame ?: return
        val st = _state.value

        val mirror = PhotoSaver.Mirror(flipH, flipV)
        val rotDeg = captureRotationDeg()

        // The buffer holds one value for each of the 160x120 pixels. nucFull tells whether a
        // complete copy was made; if not, the NUC block is left out.
        val nucRaw = IntArray(19200)
        val nucFull = session.copyNuc(nucRaw)

        val extremes = ArrayList<MarkerPainter.Mark>(2)
        if (st.traceMode.showsMax && st.maxPos >= 0 && st.maxTempC != null) {
            extremes.add(MarkerPainter.Mark(st.maxPos % 160, st.maxPos / 160, "MAX", st.maxTempC, -1))
        }
        if (st.traceMode.showsMin && st.minPos >= 0 && st.minTempC != null) {
            extremes.add(MarkerPainter.Mark(st.minPos % 160, st.minPos / 160, "MIN", st.minTempC, -1))
        }

        // Only probes that already have a temperature are drawn into the photo.
        val probeList = st.probes
            .map { PhotoSaver.ProbeMark(it.x, it.y, it.label, it.tempC ?: return@map null) }
            .filterNotNull()
        val jpeg = PhotoSaver.encodeRendered(
            frame,
            mirror,
            rotDeg,
            probeList,
            extremes,
        )

        val raw = session.getLastRawFrame()
        // The raw pixels are cut out the same way as in rawHook, or left out if the frame is short
        // or missing.
        val rawImg = if (raw != null && raw.size >= FrameStream.HEADER + 160 * 120 * 2) raw.copyOfRange(FrameStream.HEADER, FrameStream.HEADER + 160 * 120 * 2) else null

        val mdtBytes = Mdt.compose(
            jpg        = jpeg,
            info0      = session.getLastInfo0(),
            info1      = session.getLastInfo1(),
            framePixels = rawImg,
            probes     = Mdt.encodeProbes(
                st.probes.mapNotNull {
                    val t = it.tempC ?: return@mapNotNull null
                    // Temperatures are stored as integer millidegrees, so 25.5 °C becomes 25500.
                    Mdt.Probe(it.x, it.y, it.label, (t * 1000).toInt())
                }
            ),
            nucPixels  = if (nucFull) PhotoSaver.packNucForPhoto(nucRaw) else null,
            renderParams = Mdt.encodeRenderParams(
                Mdt.RenderParams(mirror.flipH, mirror.flipV, rotDeg)
            ),
            extremes   = Mdt.encodeExtremes(
                Mdt.Extremes(
                    if (st.traceMode.showsMin) st.minPos else -1,
                    if (st.traceMode.showsMax) st.maxPos else -1,
                    if (st.traceMode.showsMin && st.minTempC != null) (st.minTempC * 1000).toInt() else 0,
                    if (st.traceMode.showsMax && st.maxTempC != null) (st.maxTempC * 1000).toInt() else 0,
                )
            ),
        )

        val uri = PhotoSaver.saveMdt(
            context, mdtBytes, PhotoSaver.fileName()
        )
        // Shown as a transient status, which clearTransientStatus later removes.
        _state.value = _state.value.copy(status = if (uri != null) "saved" else "save_fail")
        DebugLog.log("vm", "capture: nuc=${if (nucFull) "yes" else "no"} probes=${st.probes.size} " +
            "mirror(h=${mirror.flipH},v=${mirror.flipV}) extremes=${extremes.size} saved=${uri != null}")
    }

    /**
     * Geometry of the image view. uiTopPx and uiBottomPx are reserved at the top and bottom, so
     * the image area height is uiViewH - uiTopPx - uiBottomPx.
     */
    @Volatile var uiViewW: Int = 1080
    @Volatile var uiViewH: Int = 2280
    @Volatile var uiTopPx: Int = 0
    @Volatile var uiBottomPx: Int = 0

    /**
     * The user's rotation and mirroring. They are applied to screen mapping, photos and recordings
     * through imageParams and captureRotationDeg.
     */
    @Volatile var userRotateDeg: Int = 0
    @Volatile var flipH: Boolean = false
    @Volatile var flipV: Boolean = false

    fun imageParams(): ImageTransform.Params =
        ImageTransform.params(userRotateDeg, flipH, flipV)

    /**
     * Combines the user rotation with the current device orientation, so saved media match how the
     * phone is held.
     */
    private fun captureRotationDeg(): Int =
        PhotoSaver.captureRotation(
            imageParams().rotDeg,
            DeviceOrientation.deg.value,
        )

    private fun currentFit(): ImageTransform.Fit {
        val aw = uiViewW.toFloat().coerceAtLeast(1f)
        // Both sizes are clamped to at least 1 px, so a view that is not yet laid out still gives
        // a valid fit.
        val ah = (uiViewH - uiTopPx - uiBottomPx).toFloat().coerceAtLeast(1f)
        return ImageTransform.fit(0f, uiTopPx.toFloat(), aw, ah, imageParams().rotDeg)
    }

    /**
     * Works only while streaming. The tap is mapped to a sensor pixel using the current zoom crop,
     * and a tap outside the image does nothing.
     */
    fun tapImage(screenX: Float, screenY: Float, viewW: Float, viewH: Float) {
        val s = _state.value
        if (!s.streaming) return
        val availH = (viewH - uiBottomPx - uiTopPx).coerceAtLeast(1f)
        val fit = ImageTransform.fit(0f, uiTopPx.toFloat(), viewW, availH, imageParams().rotDeg)
        val crop = ImageTransform.cropForZoom(s.zoom)
        val sp = ImageTransform.screenToSensor(screenX, screenY, imageParams(), fit, crop) ?: return

        // A tap within 6% of the fitted image width of a probe's screen position removes that
        // probe. A 1080 px wide fit gives a 64.8 px radius.
        val radiusPx = fit.width * 0.06f
        val hit = s.probes.firstOrNull { p ->
            val ps = probeToScreen(p.x, p.y)
            val dx = screenX - ps[0]; val dy = screenY - ps[1]
            dx * dx + dy * dy < radiusPx * radiusPx
        }
        if (hit != null) {
            _state.value = _state.value.copy(probes = _state.value.probes - hit); return
        }
        val p = ProbePoint(sp.first, sp.second, "Pt${s.probes.size + 1}", null)
        _state.value = _state.value.copy(probes = _state.value.probes + p)
        // Samples at once, so the new probe shows a reading without waiting up to 400 ms for the
        // loop.
        refreshTemps()
    }

    /**
     * Returns the screen x and y of a sensor pixel, using the stored view size and the current
     * zoom.
     */
    fun probeToScreen(sx: Int, sy: Int): FloatArray {
        val fit = currentFit()
        val crop = ImageTransform.cropForZoom(state.value.zoom)
        return ImageTransform.sensorToScreen(sx.toFloat(), sy.toFloat(), imageParams(), fit, crop)
    }

    /**
     * Non-null only while a recording runs; the recorder hook reads it on every frame.
     */
    private var recorder: Mp4Recorder? = null
    fun toggleRecording(context: Context) {
        val rec = recorder
        if (rec == null) {
            val rotDeg = captureRotationDeg()
            // At 90 or 270 degrees the output is portrait, 720x960. Otherwise it is 960x720.
            val portrait = rotDeg == 90 || rotDeg == 270
            val oW = if (portrait) 720 else 960
            val oH = if (portrait) 960 else 720
            val r = Mp4Recorder(oW, oH)
            r.mirror = PhotoSaver.Mirror(flipH, flipV)
            r.rotDeg = rotDeg
            if (r.start()) {
                recorder = r
                _state.value = _state.value.copy(status = "recording")
            } else {
                _state.value = _state.value.copy(status = "rec_fail")
            }
        } else {
            // stop() returns the temporary file, or null on failure. Publishing runs on IO, the
            // temporary file is then deleted, and the status is set back on Main.
            val tmp = rec.stop()
            recorder = null
            if (tmp == null) {
                _state.value = _state.value.copy(status = "rec_fail")
                return
            }
            viewModelScope.launch(Dispatchers.IO) {
                val uri = try {
                    rec.publishToGallery(context, tmp)
                } catch (e: Exception) {
                    DebugLog.log("rec", "publish threw: $e")
                    null
                }
                runCatching { tmp.delete() }
                withContext(Dispatchers.Main) {
                    _state.value = _state.value.copy(status = if (uri != null) "rec_done" else "rec_save_fail")
                }
            }
        }
    }

    fun startTemperatureLoop() {
        // The AtomicBoolean allows only one loop per model. The loop runs on Default until
        // viewModelScope is cancelled. An exception in one sample is logged and the loop goes on.
        if (!tempLoopStarted.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.Default) {
            delay(400)
            while (true) {
                try {
                    tempsLock.withLock { computeAndPublishTemps() }
                } catch (e: Exception) {
                    DebugLog.log("vm", "temp loop error: $e")
                }
                delay(400)
            }
        }
    }

    /**
     * Counts samples from both the loop and refreshTemps. With the loop alone, the heartbeat logs
     * about every 4.8 s.
     */
    private var uiTick = 0

    private val nucScratch = IntArray(19200)
    // The loop and refreshTemps share nucScratch, so one sample runs at a time.
    private val tempsLock = Mutex()
    private val tempLoopStarted = AtomicBoolean(false)

    /**
     * Must run under tempsLock. If the session is not streaming, temperatures are not ready or the
     * NUC copy is incomplete, it returns early and the state keeps its previous readings.
     */
    private suspend fun computeAndPublishTemps() {
        // Heartbeat log every 12th tick.
        if (uiTick++ % 12 == 0) {
            DebugLog.log("vm", "hb: state=${_state.value.status} streaming=${session.isStreaming} " +
                "uiFrames=$framesRcvd latest=${latestFrame != null}")
        }
        if (!session.isStreaming) return
        if (!session.tempsReady()) return

        // Samples the middle of the 160x120 grid, in millidegrees. A null reading is published as
        // a null center temperature.
        val center = session.probeTemp(80, 60)
        val nucOk = session.copyNuc(nucScratch)
        if (!nucOk) return

        // Strict comparisons keep the first index on ties. mx starts at -1, so any count of zero
        // or more replaces it.
        var mn = Int.MAX_VALUE; var mx = -1; var mnP = -1; var mxP = -1
        for (i in nucScratch.indices) {
            val c = nucScratch[i]
            if (c < mn) { mn = c; mnP = i }
            if (c > mx) { mx = c; mxP = i }
        }

        // Readings are keyed by pixel position, so two probes on the same pixel share one reading.
        // An index outside the grid reads as 0 °C.
        val probeTemps = _state.value.probes.associate { p ->
            val idx = p.x + p.y * 160
            (p.x to p.y) to if (idx in nucScratch.indices) TempMath.countsToTempMc(nucScratch[idx]) / 1000f
            else 0f
        }

        val minC = if (mn != Int.MAX_VALUE) TempMath.countsToTempMc(mn) / 1000f else null
        val maxC = if (mx >= 0) TempMath.countsToTempMc(mx) / 1000f else null
        val ctr  = center?.let { it / 1000f }

        // The state is published on the main thread.
        withContext(Dispatchers.Main) {
            // The probe list may have changed since sampling, so samples are matched by position.
            // Probes added in the meantime keep their old temperature, or none until the next sample.
            val newProbes = _state.value.probes.map { p ->
                p.copy(tempC = probeTemps[p.x to p.y] ?: p.tempC)
            }
            _state.value = _state.value.copy(
                centerTempC = ctr, maxTempC = maxC, minTempC = minC,
                maxPos = mxP, minPos = mnP, probes = newProbes,
            )
        }
    }

    /**
     * Takes a single sample, for example right after a probe is added, and waits on tempsLock if
     * the loop is already sampling.
     */
    fun refreshTemps() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                tempsLock.withLock { computeAndPublishTemps() }
            } catch (e: Exception) {
                // Ignored; the temperature loop will publish again.
            }
        }
    }
}
