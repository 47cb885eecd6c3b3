/*
 * Runs one USB thermal-camera session on a background IO coroutine: it opens the device and
 * exchanges a series of request/response commands to learn the camera's identity, calibration size
 * and date, and lifetime. It then obtains calibration bytes from a file cache, a device download
 * or the bundled DDT, and builds a RenderPipeline from them. The same coroutine then runs a
 * blocking reader loop that reassembles frames, renders them and hands them to the listener and
 * hooks. The atomic flags `running`, `connectInFlight` and `loopRunning` are shared between
 * callers and that coroutine and decide which start() may connect. stop() only clears `running`;
 * the reader loop notices it and does the teardown itself. A static `active` reference makes a new
 * session stop the previous one and wait for its loop before it takes the device.
 */
package com.mellabex.thermal.usb

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.SystemClock
import android.util.Log
import com.mellabex.thermal.core.FrameStream
import com.mellabex.thermal.core.RenderPipeline
import com.mellabex.thermal.media.DebugLog
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Full session: link -> handshake + identity -> correct calibration (cache or GetCaliFile) ->
 * DDT -> stream -> per-frame render + FFC/palette/enhance control.
 */
class IrSession(context: Context) {

    /**
     * IDLE is reported after the reader loop ends, LINKING while connecting, STREAMING once the
     * pipeline is loaded, and ERROR on any abort or a dead stream.
     */
    enum class State { IDLE, LINKING, STREAMING, ERROR }

    /** Camera identity parsed from BasePara1. */
    data class CameraIdentity(
        val pid: Int,           // model: 0 CoreC1 1 CoreC3 2 CoreC3pro 3 Core160 5 C1_Pro 6 C1_ProLite
        val serial: Long,
        val width: Int,
        val height: Int,
        val fps: Int,
    )

    /**
     * Called from the session's IO coroutine, not from the caller's thread; onFrameReady gets the
     * same reused array on every frame, so later frames overwrite data that a listener keeps.
     */
    interface Listener {
        fun onFrameReady(argb: IntArray)
        fun onStateChanged(state: State, message: String?)
        fun onIdentity(identity: CameraIdentity)
    }

    private var listener: Listener? = null
    fun setListener(l: Listener?) { listener = l }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Dispatchers.IO suits
     * the blocking bulkTransfer calls that make up the whole session.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val appContext = context.applicationContext
    private val transport = UsbTransport(context)
    /**
     * True from the moment the pipeline is ready until stop() or the reader loop's teardown; it
     * gates start(), copyNuc() and every reader-loop iteration.
     */
    private val running = AtomicBoolean(false)
    // True while a reader loop is actually executing.
    private val loopRunning = AtomicBoolean(false)

    /**
     * Set only after a DDT has loaded successfully, and cleared by stop(), so control calls made
     * before streaming or after stop() become no-ops.
     */
    private var pipeline: RenderPipeline? = null

    // Applied to the next pipeline when it is created.
    @Volatile private var pendingEnhanceStrength: Int = 0

    @Volatile private var lastInfo0: ByteArray? = null   // GetParameter1 payload (up to 56 B)
    @Volatile private var lastInfo1: ByteArray? = null   // GetParameter2 payload
    fun getLastInfo0(): ByteArray? = lastInfo0
    fun getLastInfo1(): ByteArray? = lastInfo1

    /**
     * A fresh copy per frame, so holders of this array are not affected when the loop reuses its
     * frame buffer.
     */
    @Volatile private var lastRawFrame: ByteArray? = null
    fun getLastRawFrame(): ByteArray? = lastRawFrame   // last full stream frame (header + raw + meta)

    /**
     * Both hooks run on the reader thread for each frame: rawHook gets the frame copy, and
     * recorderHook gets only rendered frames, in the reused output array.
     */
    @Volatile var rawHook: ((ByteArray) -> Unit)? = null
    @Volatile var recorderHook: ((IntArray) -> Unit)? = null

    private var streaming = false

    // Only one connect attempt may be pending or active at a time.
    private val connectInFlight = AtomicBoolean(false)

    /**
     * Reflects `running`, so it stays false through linking and becomes true only after the DDT
     * loads.
     */
    val isStreaming: Boolean get() = running.get()

    /** Copy of the current identity (does NOT touch running/pipeline). */
    fun identitySnapshot(): CameraIdentity = identity.copy()

    /**
     * Defaults are used until parseBasePara1 replaces them, and obtainCali reads pid and serial
     * from here for the cache key.
     */
    private var identity = CameraIdentity(1, 0, 160, 120, 15)

    /** Write a command (one retry after clearing a possible halt), then read its ack. */
    private fun sendCmd(packet: ByteArray, out: UsbEndpoint, resp: UsbEndpoint, name: String): CmdResult {
        // Without a connection nothing is sent, and the result is all zeros, so `ok` is false.
        val conn = transport.connection() ?: return CmdResult(0, 0, 0).also { DebugLog.log("cmd", "$name: no connection") }
        // 1. write, with one retry after diagnosing the endpoint
        var w = conn.bulkTransfer(out, packet, packet.size, TIMEOUT_MS)
        // A short write triggers one halt check-and-clear on the OUT endpoint and exactly one
        // retry; a second short write returns with read=0.
        if (w != packet.size) {
            DebugLog.log("cmd", "$name write=$w/${packet.size} -> diagnose + retry")
            diagnoseEndpoint(conn, out.address)
            w = conn.bulkTransfer(out, packet, packet.size, TIMEOUT_MS)
            if (w != packet.size) {
                DebugLog.log("cmd", "$name retry write=$w (EP dead)")
                return CmdResult(w, 0, 0)
            }
        }
        // 2. read the ack
        val buf = ByteArray(64)
        val n = conn.bulkTransfer(resp, buf, buf.size, TIMEOUT_MS)
        // Three or fewer bytes cannot hold the 4-byte magic, so the IN endpoint's halt is cleared
        // and magic is left as 0.
        if (n <= 3) {
            diagnoseEndpoint(conn, resp.address)  // clear a possible halt
            DebugLog.log("cmd", "$name ack=$n bytes")
            return CmdResult(w, n, 0)
        }
        val magic = MagProtocol.u32(buf, 0)
        DebugLog.log("cmd", "$name ack=0x%08X len=$n".format(Locale.US, magic))
        return CmdResult(w, n, magic)
    }

    /**
     * `ok` does not check the magic, so any ack of at least 4 bytes after a non-empty write counts
     * as success.
     */
    data class CmdResult(val written: Int, val read: Int, val magic: Int) { val ok get() = written > 0 && read > 3 }

    /**
     * Returns immediately and does the work on the IO scope; repeated calls while streaming or
     * connecting are dropped.
     */
    fun start(ddtBytes: ByteArray) {
        if (running.get()) return
        // Only the first start() gets past here while a connect is pending/active;
        // the gate is released on failure so a later start() can connect again.
        if (!connectInFlight.compareAndSet(false, true)) {
            DebugLog.log("session", "start ignored: a connect attempt is already in flight")
            return
        }
        // Any exception from linking is turned into an ERROR state with the transport closed, and
        // `running` is forced false so the finally block releases the connect gate.
        scope.launch {
            try { startInternal(ddtBytes) } catch (e: Exception) {
                DebugLog.log("session", "FATAL ${e.javaClass.simpleName}: ${e.message}\n${Log.getStackTraceString(e)}")
                transport.close()
                running.set(false)
                notify(State.ERROR, "exception:${e.javaClass.simpleName}")
            } finally {
                // once streaming, the reader loop releases the gate when it ends
                if (!running.get()) connectInFlight.set(false)
            }
        }
    }

    /**
     * Each early return leaves `running` false, so start()'s finally block reopens the connect
     * gate for a retry.
     */
    private fun startInternal(ddtBytes: ByteArray) {
        if (running.get()) {
            DebugLog.log("session", "start ignored: already streaming")
            return
        }
        notify(State.LINKING, null)

        // A different instance still registered as active holds the device; it is stopped and
        // waited on for up to 2 s so its teardown does not close the shared device under this
        // session.
        val previous = active
        if (previous != null && previous !== this) {
            DebugLog.log("session", "stopping stale previous session")
            previous.stop()
            previous.awaitStopped(2000)
        }

        val dev = transport.findDevice()
        if (dev == null) {
            DebugLog.log("session", "no_device (VID 0x833C not in deviceList)")
            notify(State.ERROR, "no_device"); return
        }
        DebugLog.log("session", "device vid=0x%04X pid=0x%04X class=%d subclass=%d proto=%d".format(
            Locale.US, dev.vendorId, dev.productId, dev.deviceClass, dev.deviceSubclass, dev.deviceProtocol
        ))
        transport.useDevice(dev)
        if (!transport.open()) {
            DebugLog.log("session", "open_fail (openDevice/claimInterface failed, see usb log)")
            notify(State.ERROR, "open_fail"); return
        }
        val (epOut, epResp, epStream) = transport.endpoints()
        val epCali = transport.endpointByAddress(UsbTransport.CALI_EP)  // GetCaliFile data arrives on EP 0x84
        if (epOut == null || epResp == null || epStream == null) {
            transport.close(); notify(State.ERROR, "no_endpoints"); return
        }
        val conn = transport.connection()
        if (conn == null) { notify(State.ERROR, "open_fail"); return }

        // 1. GetParameter1 handshake
        if (!writeCmd(conn, epOut, MagProtocol.cmd4(1807136363), "GetParameter1")) {
            transport.close(); notify(State.ERROR, "no_handshake"); return
        }
        // Payload offsets in the returned triple start after the 4-byte magic, so byte 0 of
        // `third` is byte 4 of the packet.
        val p1 = readResp(conn, epResp, "GetParameter1") ?: run {
            DebugLog.log("session", "parameter1 handshake failed -> abort (official aborts too)")
            transport.close(); notify(State.ERROR, "no_handshake"); return
        }
        // The handshake needs the expected magic and a packet of at least 60 bytes; anything else
        // aborts the session.
        if (p1.second != 1538635099 || p1.first < 60) {
            DebugLog.log("session", "parameter1 handshake failed -> abort (official aborts too)")
            transport.close(); notify(State.ERROR, "no_handshake"); return
        }
        parseBasePara1(p1.third)
        DebugLog.log("session", "identity $identity")

        // 2. GetParameter2 (stored as-is)
        writeCmd(conn, epOut, MagProtocol.cmd4(1807136364), "GetParameter2")
        // GetParameter2 is optional: a missing or mismatched reply just leaves lastInfo1
        // unchanged.
        readResp(conn, epResp, "GetParameter2")?.let { if (it.second == 1538635100 && it.first >= 4) lastInfo1 = it.third.copyOf() }

        // 3. GetCaliInfo: size (u32 @0) + date (u64 @8)
        writeCmd(conn, epOut, MagProtocol.cmd4(1807136367), "GetCaliInfo")
        // Both values stay 0 if GetCaliInfo fails, and size 0 then fails obtainCali's range check,
        // so the bundled DDT is used.
        var caliSize = 0L
        var caliDate = 0L
        readResp(conn, epResp, "GetCaliInfo")?.let { ci ->
            if (ci.second == 1538635102 && ci.first >= 20) {
                caliSize = MagProtocol.u32(ci.third, 0).toLong()
                // The date is a 64-bit value built from two little halves: the word at payload
                // offset 8 is the low half and the one at 12 the high half, each masked so sign
                // extension cannot leak into the other half.
                caliDate = (MagProtocol.u32(ci.third, 8).toLong() and 0xFFFFFFFFL) or
                    ((MagProtocol.u32(ci.third, 12).toLong() and 0xFFFFFFFFL) shl 32)
            }
        }
        DebugLog.log("session", "cali info: size=$caliSize date=$caliDate")

        // 4. GetLifeTime
        writeCmd(conn, epOut, MagProtocol.cmd4(1807136373), "GetLifeTime")
        readResp(conn, epResp, "GetLifeTime")?.let { lt ->
            val plain = when {
                // The reply is accepted in two layouts: the magic repeated at the start of the
                // payload with the value after it, or the value placed directly at offset 0.
                lt.second == 1538635105 && lt.third.size >= 8 && MagProtocol.u32(lt.third, 0) == 1538635105 ->
                    MagProtocol.u32(lt.third, 4).toLong() and 0xFFFFFFFFL
                lt.second == 1538635105 && lt.third.size >= 4 -> MagProtocol.u32(lt.third, 0).toLong() and 0xFFFFFFFFL
                else -> null
            }
            // If neither layout matches, the lifetime keeps its previous value, which is -1 on a
            // first session.
            if (plain != null) deviceLifetimeMs = plain
        }
        DebugLog.log("session", "device lifetime=${deviceLifetimeMs}ms")

        // 5. Correct calibration: cached by model+sn+date, otherwise GetCaliFile.
        val ddt = obtainCali(conn, epCali, epOut, epResp, caliSize, caliDate, ddtBytes)
        DebugLog.log("session", "ddt bytes ${ddt.size}")

        // 6. Pipeline + live FFC control + start stream
        val pipe = RenderPipeline(
            identity.width, identity.height,
            onFfc = { p ->
                sendCmd(MagProtocol.cmd8(1807136370, p), epOut, epResp, "FFC($p)")
            },
            enhanceStrength = pendingEnhanceStrength,
        )
        // When a fetched or cached file fails to load, the bundled bytes are tried as a second
        // chance; if the failing bytes were already the bundled ones, the session ends with
        // ddt_fail.
        if (!pipe.loadDdt(ddt)) {
            DebugLog.log("session", "ddt_fail (fetched/bundled ${ddt.size} B not loadable)")
            // fetched cali wrong -> try bundled before giving up; a bundled DDT that fails is final
            if (ddt === ddtBytes || !pipe.loadDdt(ddtBytes)) {
                transport.close(); notify(State.ERROR, "ddt_fail"); return
            }
        }
        // The pipeline and the active registration are published before `running` becomes true, so
        // control calls and other sessions see a complete session.
        pipeline = pipe
        active = this
        notify(State.STREAMING, null)
        notifyIdentity()
        // The scope check handles a destroy() that ran during linking: its stop() saw `running`
        // false and did nothing, so the loop is prevented from starting here and goes straight to
        // its teardown.
        running.set(true)
        // A destroy() while linking found running false; its cancelled scope ends the loop here.
        if (!scope.isActive) running.set(false)
        // Send START once; the reader loop handles silent timeouts itself.
        Thread.sleep(50)
        if (!writeCmd(conn, epOut, MagProtocol.cmd4(1807136371), "StartTransferImg")) {
            DebugLog.log("session", "START write failed")
        }
        // The ack's content is ignored; the reader loop starts even if the write or the ack
        // failed, and it relies on its own timeout handling.
        readResp(conn, epResp, "StartTransferImg ack")
        // Blocks this coroutine until the session ends; teardown happens inside streamLoop.
        streamLoop(pipe, epStream, epOut, epResp)
    }

    private fun parseBasePara1(payload: ByteArray) {
        val serial = MagProtocol.u32(payload, 0)          // @0 = serialNumber
        val hwDev = MagProtocol.u32(payload, 4)           // @4 = device type word
        // `ushr` keeps the top byte unsigned, e.g. a word of 0x03xxxxxx gives pid 3 and 0x05xxxxxx
        // gives pid 5.
        val pid = hwDev ushr 24                           // top byte = product/pid id
        val w = MagProtocol.u32(payload, 16)              // @16 = width
        val h = MagProtocol.u32(payload, 20)              // @20 = height
        val fps = MagProtocol.u32(payload, 24)            // @24 = fps
        // Out-of-range dimensions fall back to the defaults, e.g. width 0 becomes 160, height
        // 70000 becomes 120 and fps 250 becomes 15; the serial is masked so it is treated as
        // unsigned.
        identity = CameraIdentity(pid, serial.toLong() and 0xFFFFFFFFL, w.takeIf { it in 1..65535 } ?: 160, h.takeIf { it in 1..65535 } ?: 120, fps.takeIf { it in 1..200 } ?: 15)
        // Keeps at most the first 56 payload bytes, fewer if the payload is shorter.
        lastInfo0 = payload.copyOf(minOf(56, payload.size))
        DebugLog.log("cmd", "BasePara1: serial=$serial devType=$pid ${w}x${h} @${fps}fps")
    }

    /**
     * Returns the camera's calibration file: the cached copy (keyed by model+sn+date) if present,
     * otherwise a one-time GetCaliFile download; falls back to the bundled DDT on any problem.
     */
    private fun obtainCali(conn: UsbDeviceConnection, epCali: UsbEndpoint?, epOut: UsbEndpoint, epResp: UsbEndpoint, size: Long, date: Long, bundled: ByteArray): ByteArray {
        // The accepted range is 64 KiB to 100 MiB inclusive; a failed GetCaliInfo reports 0 and
        // lands here.
        if (size !in MIN_CALI_LEN..MAX_CALI_LEN) { DebugLog.log("session", "cali size invalid ($size) -> bundled DDT"); return bundled }
        val product = when (identity.pid) { 0 -> "c1"; 1 -> "c3"; 2 -> "c3p"; 3 -> "core160"; 5 -> "c1pro"; 6 -> "c1prolite"; else -> "unknown" }
        // The date is part of the name, so a recalibrated camera misses the old entry and triggers
        // a new download rather than reusing stale data.
        val cacheFile = File(appContext.filesDir, "cali/${product}.${identity.serial}.$date")
        // A partial or truncated file from an interrupted write fails the length check and is
        // downloaded again.
        if (cacheFile.isFile && cacheFile.length() == size) {
            DebugLog.log("session", "cali cache hit: ${cacheFile.name}")
            // The MD5 comparison only feeds the log line; cached bytes are returned whether or not
            // they match the bundled DDT.
            return try { cacheFile.readBytes().also { DebugLog.log("session", "cali cache vs bundled DDT: " + if (md5(it).contentEquals(md5(bundled))) "identical" else "differ") } } catch (e: Exception) { DebugLog.log("session", "cali cache read failed -> bundled: $e"); bundled }
        }
        // No usable cache: download once via GetCaliFile.
        if (epCali == null) { DebugLog.log("session", "EP 0x84 missing -> bundled DDT"); return bundled }
        DebugLog.log("session", "first run on this host: downloading cali file $size B (EP 0x84)")
        if (!writeCmd(conn, epOut, MagProtocol.cmd4(1807136368), "GetCaliFile")) {
            DebugLog.log("session", "GetCaliFile write failed -> bundled DDT"); return bundled
        }
        readResp(conn, epResp, "GetCaliFile ack")
        // size is at most 100 MiB after the range check, so toInt() cannot overflow.
        val out = ByteArray(size.toInt())
        var got = 0; val chunk = ByteArray(CHUNK_SIZE)
        var silent = 0
        while (got < out.size) {
            // Never asks for more than remains, so the last chunk cannot overrun `out`.
            val want = minOf(chunk.size, out.size - got)
            val n = conn.bulkTransfer(epCali, chunk, want, TIMEOUT_MS)
            // Every empty read adds one full timeout to the silence budget: with 800 ms timeouts
            // and a 5000 ms limit, the seventh consecutive empty read (5600 ms) gives up, while
            // six (4800 ms) do not.
            if (n <= 0) {
                silent += TIMEOUT_MS
                diagnoseEndpoint(conn, epCali.address, silent / TIMEOUT_MS)
                if (silent >= CALI_NO_DATA_LIMIT_MS) { DebugLog.log("session", "cali download stalled at $got/${out.size} -> bundled DDT"); return bundled }
                continue
            }
            // Any data resets the budget, so only consecutive empty reads count toward the stall
            // limit.
            silent = 0
            System.arraycopy(chunk, 0, out, got, n); got += n
            // Logs about once per 256 KiB: with 16 KiB chunks, got=262144 gives a remainder of 0
            // (< 16384) and logs, while got=278528 gives a remainder of 16384 and does not.
            if (got % (256 * 1024) < CHUNK_SIZE) DebugLog.log("session", "cali download ${got * 100 / out.size}%")
        }
        // Persist for next time (write failure is non-fatal).
        try { cacheFile.parentFile?.mkdirs(); cacheFile.writeBytes(out); DebugLog.log("session", "cali downloaded+cached: ${cacheFile.name} ($got B)") } catch (e: Exception) { DebugLog.log("session", "cali cache write failed (using bytes anyway): $e") }
        // The result is returned even if caching failed, so a later session will download it
        // again.
        return out
    }

    /**
     * Used only for the cache-versus-bundled log comparison.
     */
    private fun md5(b: ByteArray) = java.security.MessageDigest.getInstance("MD5").digest(b)

    /** Device lifetime reported by GetLifeTime; -1 until known. */
    @Volatile private var deviceLifetimeMs: Long = -1L
    fun getDeviceLifetimeMs(): Long = deviceLifetimeMs

    /**
     * Listener callbacks run on the calling thread, which is the session's IO coroutine for every
     * state change.
     */
    private fun notify(s: State, msg: String?) { DebugLog.log("session", "state -> $s msg=$msg"); listener?.onStateChanged(s, msg) }
    private fun notifyIdentity() { listener?.onIdentity(identitySnapshot()) }

    /**
     * Always issues both standard requests, GET_STATUS and then CLEAR_FEATURE(ENDPOINT_HALT), each
     * with the endpoint address as index and a 100 ms timeout; only the logging depends on
     * `failures` and `silentMode`.
     */
    private fun diagnoseEndpoint(conn: UsbDeviceConnection, epAddr: Int, failures: Int = 0, silentMode: Boolean = false) {
        // GET_STATUS (bit stall = 0b1), CLEAR_FEATURE(ENDPOINT_HALT) — always clear, log only when it matters.
        val st = ByteArray(2)
        val rcStatus = conn.controlTransfer(0x80, 0x00, 0x0000, epAddr, st, 2, 100)  // GET_STATUS
        // Bit 0 of the first status byte is the halt flag; -1 means the status read did not return
        // both bytes.
        val halted = if (rcStatus == 2) (st[0].toInt() and 1) else -1
        val rcClear = conn.controlTransfer(0x02, 0x01, 0x0000, epAddr, null, 0, 100) // CLEAR_FEATURE(ENDPOINT_HALT)
        // Log the first few and then periodically.
        if (!silentMode && (failures <= 5 || failures % 100 == 0)) {
            DebugLog.log("usb", "ep 0x%02X fail#$failures get_status rc=%d halted=%d clear_halt rc=%d".format(Locale.US, epAddr, rcStatus, halted, rcClear))
        }
    }

    /**
     * Unlike sendCmd, this makes no retry and does no halt recovery; success means the whole
     * packet was written.
     */
    private fun writeCmd(conn: UsbDeviceConnection, out: UsbEndpoint, packet: ByteArray, name: String): Boolean {
        val n = conn.bulkTransfer(out, packet, packet.size, TIMEOUT_MS)
        DebugLog.log("cmd", "$name write=$n/${packet.size}")
        return n == packet.size
    }

    /** Read one response packet, return (n, magic, payloadAfterMagic), or null on a short read. */
    private fun readResp(conn: UsbDeviceConnection, resp: UsbEndpoint, name: String): Triple<Int, Int, ByteArray>? {
        val buf = ByteArray(64)
        val n = conn.bulkTransfer(resp, buf, buf.size, TIMEOUT_MS)
        // A short read also clears a possible halt on the response endpoint before returning null,
        // so the next command starts from a clear endpoint.
        if (n <= 3) { DebugLog.log("cmd", "$name resp=$n (timeout ${TIMEOUT_MS} ms)"); diagnoseEndpoint(conn, resp.address); return null }
        val magic = MagProtocol.u32(buf, 0)
        DebugLog.log("cmd", "$name resp=0x%08X len=$n head=%s".format(Locale.US, magic, buf.copyOfRange(4, kotlin.math.min(n, 20)).joinToString(" "){"%02X".format(Locale.US, it.toInt() and 0xFF)}))
        // `first` is the total packet length including the 4-byte magic, which is why callers
        // compare it with sizes such as 60 or 20.
        return Triple(n, magic, buf.copyOfRange(4, n))
    }

    private fun streamLoop(pipe: RenderPipeline, epStream: UsbEndpoint, epOut: UsbEndpoint, epResp: UsbEndpoint) {
        val conn = transport.connection() ?: return
        loopRunning.set(true)
        val stream = FrameStream(38400)
        // Reused for every frame; lastRawFrame takes a copy before the next push overwrites it.
        val frameBuf = ByteArray(38456)  // reused output: header + raw + meta
        val out = IntArray(76800)
        val readBuf = ByteArray(32 * 1024)
        // Passing zero new bytes lets the FrameStream hand out further complete frames already
        // buffered from an earlier read.
        val noop = ByteArray(0)  // subsequent push() calls drain queued frames
        DebugLog.log("stream", "reader loop start: sync bulkTransfer (${TIMEOUT_MS} ms) + halt recovery")
        var readsN = 0; var frames = 0; var rendered = 0
        var timeouts = 0
        var consecutiveFails = 0
        val t0 = SystemClock.elapsedRealtime()
        var statsT = t0
        var firstBurstReads = 0
        var noDataNotified = false
        // The only exits are `running` going false through stop() or destroy(), or reaching
        // FAILURE_LIMIT.
        while (running.get()) {
            val n = conn.bulkTransfer(epStream, readBuf, readBuf.size, TIMEOUT_MS)
            if (n > 0) {
                consecutiveFails = 0
                readsN++
                if (firstBurstReads < 3) {
                    DebugLog.log("stream", "first reads [$firstBurstReads] n=$n head=%s".format(Locale.US, readBuf.copyOfRange(0, minOf(n, 24)).joinToString(" "){"%02X".format(Locale.US, it.toInt() and 0xFF)}))
                    firstBurstReads++
                }
                // A positive return is the length of a complete frame written into frameBuf; 0
                // means more bytes are needed.
                var len = stream.push(readBuf, n, frameBuf)
                // The `running` check lets stop() end the loop even while a burst of buffered
                // frames is still being drained.
                while (len > 0 && running.get()) {
                    frames++
                    val ftype = MagProtocol.u32(frameBuf, 12)
                    val cnt = MagProtocol.u32(frameBuf, 4)
                    if (frames <= 5) {
                        val shutter = MagProtocol.u32(frameBuf, 38436)
                        DebugLog.log("stream", "frame #$frames cnt=$cnt type=$ftype len=$len shutter=0x%X".format(Locale.US, shutter))
                    }
                    // Keep the full frame (header + raw + meta) for raw consumers.
                    lastRawFrame = frameBuf.copyOf()
                    // The pipeline can consume a frame without producing an image; only frames it
                    // reports as rendered reach the listener and recorder.
                    val isRendered = pipe.frame(frameBuf, true, out)
                    // The raw hook sees every assembled frame, rendered or not, in delivery order.
                    lastRawFrame?.let { frame -> rawHook?.invoke(frame) }
                    if (isRendered) { rendered++; listener?.onFrameReady(out); recorderHook?.invoke(out) }
                    len = stream.push(noop, 0, frameBuf)   // next frame already sitting in buffer
                }
                val now = SystemClock.elapsedRealtime()
                if (now - statsT >= 2000) {
                    // The fps is averaged over the whole session, not the last 2 s window, e.g.
                    // 300 frames after 20000 ms gives 15.0; coerceAtLeast(1) avoids dividing by
                    // zero.
                    val fps = frames * 1000f / (now - t0).coerceAtLeast(1)
                    DebugLog.log("stream", "stats: reads=$readsN frames=$frames rendered=$rendered timeouts=$timeouts fps=%.1f renderState=${pipe.frameIndex()} ref=${pipe.hasReference()} lifetime=$deviceLifetimeMs".format(Locale.US, fps))
                    statsT = now
                }
                continue
            }
            // Read failed or timed out: back off progressively and clear a possible halt.
            timeouts++
            consecutiveFails++
            val backoff = when {
                // Backoff steps: failures 1 to 3 retry at once, 4 to 100 wait 20 ms, and beyond
                // that 250 ms, on top of the 800 ms read timeout each time.
                consecutiveFails <= 3 -> 0L
                consecutiveFails <= 100 -> 20L
                else -> 250L
            }
            // Halt logging is silenced once failures pass 100, so a long outage does not flood the
            // log.
            diagnoseEndpoint(conn, epStream.address, timeouts, consecutiveFails > 100)
            if (backoff > 0) {
                try { Thread.sleep(backoff) } catch (_: InterruptedException) {}
            }
            val now = SystemClock.elapsedRealtime()
            // Surface a hard no-data condition once.
            if (readsN == 0 && now - t0 > 10_000 && !noDataNotified) {
                // Reported once, after more than 10 s with no successful read; the state stays
                // STREAMING and only the message signals the problem.
                noDataNotified = true
                notify(State.STREAMING, "no_stream_data")
            }
            // Equality fires exactly on the 2000th consecutive failure; any successful read in
            // between resets the count to zero.
            if (consecutiveFails == FAILURE_LIMIT) {
                DebugLog.log("stream", "giving up after $consecutiveFails consecutive failures (${now - t0} ms) -> closing session")
                notify(State.ERROR, "stream_dead")
                break
            }
            if (now - statsT >= 2000) {
                DebugLog.log("stream", "stats: reads=$readsN frames=$frames rendered=$rendered timeouts=$timeouts consecutive=$consecutiveFails (no data yet)")
                statsT = now
            }
        }
        val secs = (SystemClock.elapsedRealtime() - t0) / 1000.0
        DebugLog.log("stream", "reader loop end: frames=$frames rendered=$rendered secs=%.1f".format(Locale.US, secs))
        // Unregisters only if still the active session, so a newer session's registration is not
        // cleared.
        if (active === this) active = null
        // Uses the retrying sendCmd because the endpoints may have just failed; its result is
        // ignored and teardown continues regardless.
        sendCmd(MagProtocol.cmd4(1807136372), epOut, epResp, "StopTransferImg")
        // Teardown order matters: the device is closed before the gates reopen, so a new start()
        // cannot open the device while this one still holds it.
        transport.close(); running.set(false)
        connectInFlight.set(false)
        loopRunning.set(false)
        notify(State.IDLE, null)
    }

    fun triggerFfc() { pipeline?.requestFfc() }
    fun setPalette(index: Int) { pipeline?.setPalette(index) }
    /**
     * Stored as well as applied, so a pipeline created by a later start() gets the same strength.
     */
    fun setEnhanceStrength(strength: Int) { pendingEnhanceStrength = strength; pipeline?.setEnhanceStrength(strength) }

    /** Single-point temperature readback. null = no pipeline. */
    fun probeTemp(x: Int, y: Int): Int? = pipeline?.probeTemp(x, y)
    /**
     * False when there is no pipeline, rather than null.
     */
    fun tempsReady(): Boolean = pipeline?.tempsReady() == true
    fun ffcPhase(): Int = pipeline?.ffcPhase() ?: 0
    /** Last observed shutter/FFC raw state. */
    fun lastShutter(): Int = pipeline?.lastShutter() ?: 0

    /** Copy the pipeline's live NUC to `out`. Returns false when there is no live pipeline. */
    fun copyNuc(out: IntArray): Boolean {
        val p = pipeline ?: return false
        // After stop() the pipeline field is already null; this covers the window before the loop
        // has published it or after it has stopped.
        if (!running.get()) return false
        p.copyNuc(out)
        return true
    }

    /**
     * Only signals the reader loop; the StopTransferImg command, the transport close and the IDLE
     * notification happen asynchronously in the loop's teardown.
     */
    fun stop() {
        // getAndSet makes stop() a no-op while linking or after the session has ended, and ensures
        // only one caller clears the pipeline.
        if (!running.getAndSet(false)) return
        pipeline = null
    }

    /** Block until an in-flight reader loop has actually exited. */
    private fun awaitStopped(timeoutMs: Long) {
        // Polls every 20 ms up to the deadline; an interrupt ends the wait early without an error.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (loopRunning.get() && SystemClock.elapsedRealtime() < deadline) {
            try { Thread.sleep(20) } catch (_: InterruptedException) { return }
        }
        if (loopRunning.get()) DebugLog.log("session", "previous reader did not exit within ${timeoutMs} ms")
    }

    /**
     * Cancelling the scope also covers a start that is still linking, which checks scope.isActive
     * right after setting `running`.
     */
    fun destroy() { stop(); scope.cancel() }

    /**
     * `active` lives in the companion so it is shared across all IrSession instances, which lets a
     * new session find and stop an older one.
     */
    companion object {
        // Cali download: total no-progress budget before falling back to the bundled DDT.
        private const val CALI_NO_DATA_LIMIT_MS = 5_000
        private const val CHUNK_SIZE = 16384
        // Consecutive stream read failures before the session gives up.
        private const val FAILURE_LIMIT = 2000
        // Valid GetCaliFile size range.
        private const val MAX_CALI_LEN = 100 * 1024 * 1024
        /**
         * GetCaliInfo sizes outside MIN_CALI_LEN..MAX_CALI_LEN skip both the cache and the
         * download.
         */
        private const val MIN_CALI_LEN = 64 * 1024
        // Per-transfer bulk timeout.
        private const val TIMEOUT_MS = 800

        // The session currently streaming, if any.
        @Volatile private var active: IrSession? = null
    }
}
