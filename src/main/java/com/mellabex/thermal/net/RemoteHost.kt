/*
 * Runs the host end of a remote link. start() builds a coroutine scope with two loops: one sends a
 * fixed UDP beacon to port 47510 every second, and the other accepts TCP connections and gives a
 * session to only one client at a time. offerFrame pairs each raw buffer with metadata from
 * frameMeta and pushes it into a bounded channel, which the session drains while streaming. Every
 * loop polls the shared running flag; stop() clears that flag, closes the sockets so blocking
 * calls end, then closes the channel and cancels the scope.
 */
package com.mellabex.thermal.net

import com.mellabex.thermal.media.DebugLog
import java.io.BufferedOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Network Remote — HOST side (TCP server + UDP discovery). Beacons its
 * identity over UDP and serves ONE client over TCP, streaming the frames
 * offered to it via [offerFrame].
 *
 * Frames and the FFC call are injected from outside through [frameMeta],
 * [onFfcRequest] and [offerFrame].
 *
 * Socket failures are caught and logged: a dead client drops the TCP
 * connection and the host goes back to waiting.
 */
class RemoteHost(
    private val deviceName: String,
    private val serial: Long,
) {
    /**
     * STOPPED before start, after stop or after a failed listen; WAITING while no session is
     * streaming; STREAMING between a handled start command and a stop command or the session's
     * end.
     */
    enum class State { STOPPED, WAITING, STREAMING }

    data class FrameMeta(val phase: Int, val shutter: Int, val renders: Boolean)

    /** Supplies live phase/shutter + render flag for a frame. */
    @Volatile var frameMeta: (() -> FrameMeta)? = null

    /** Invoked when the client requests an FFC. */
    @Volatile var onFfcRequest: (() -> Unit)? = null

    @Volatile var state: State = State.STOPPED
        private set
    @Volatile var clientAddress: String? = null
        private set

    val isRunning: Boolean get() = running.get()

    private val running = AtomicBoolean(false)
    /**
     * acceptLoop sets this with compareAndSet, and the finally around serve clears it.
     */
    private val serving = AtomicBoolean(false)  // one client at a time
    private var scope: CoroutineScope? = null
    private var serverSocket: ServerSocket? = null
    private var discoverySocket: DatagramSocket? = null
    // newest-frame-wins queue between the capture thread and the client writer
    private var frameQueueRef: kotlinx.coroutines.channels.Channel<OutFrame>? = null

    /**
     * Metadata is read when the frame is offered, not when it is sent, so a frame keeps the phase
     * and shutter of the moment it was queued.
     */
    private class OutFrame(val pixels: ByteArray, val meta: FrameMeta)

    companion object {
        /** Where the UDP beacon goes: the LAN broadcast address; runs on one machine point it at 127.0.0.1. */
        @Volatile var beaconAddress = "255.255.255.255"
    }

    fun start() {
        // A second start while running does nothing; each start builds a fresh channel and scope,
        // so start after stop works.
        if (!running.compareAndSet(false, true)) return
        // With capacity 8 and DROP_OLDEST, trySend never fails on a full channel: a ninth queued
        // frame evicts the oldest one.
        frameQueueRef = Channel(8, BufferOverflow.DROP_OLDEST)
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        state = State.WAITING
        s.launch { discoveryLoop() }
        s.launch { acceptLoop() }
        DebugLog.log("remote", "host started (name=$deviceName serial=$serial)")
    }

    fun stop() {
        // getAndSet makes repeated stops harmless. Clearing running before closing the sockets
        // lets the loops see false when their blocking calls throw, so they exit quietly.
        if (!running.getAndSet(false)) return
        state = State.STOPPED
        clientAddress = null
        runCatching { discoverySocket?.close() }
        discoverySocket = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        frameQueueRef?.close()
        frameQueueRef = null
        scope?.cancel()
        scope = null
        DebugLog.log("remote", "host stopped")
    }

    /**
     * Queues a raw frame for the client. Ignored when the host isn't running
     * or the raw size is not the expected 38400 bytes.
     */
    fun offerFrame(raw: ByteArray) {
        if (!running.get()) return
        if (raw.size != 38400) return
        // Without a supplier, frames go out with phase 0, shutter 0 and the render flag on.
        val meta = frameMeta?.invoke() ?: FrameMeta(0, 0, true)
        // After stop the channel is null or closed, so the frame is dropped.
        frameQueueRef?.trySend(OutFrame(raw, meta))
    }

    // ---- UDP beacon loop ----
    private suspend fun discoveryLoop() {
        val beacon = RemoteContract.hostBeacon(deviceName, serial).toByteArray()
        val socket = try {
            DatagramSocket().apply { broadcast = true; soTimeout = 1000 }
        } catch (e: Exception) {
            DebugLog.log("remote", "discovery socket failed: $e"); return
        }
        discoverySocket = socket
        val dest = try {
            // beaconAddress is read once per start, so a change takes effect on the next start.
            InetAddress.getByName(beaconAddress)
        } catch (e: Exception) {
            DebugLog.log("remote", "broadcast address failed: $e"); return
        }
        while (running.get()) {
            try {
                socket.send(DatagramPacket(beacon, beacon.size, dest, 47510))
            } catch (e: Exception) {
                // stop() closes this socket, so send throws; this check turns that into an exit
                // instead of a logged error.
                if (!running.get()) break
                DebugLog.log("remote", "beacon send failed: $e")
            }
            // delay is a cancellation point, so cancelling the scope also ends the loop.
            delay(1000L)
        }
        runCatching { socket.close() }
    }

    // ---- TCP accept loop (rejects second clients with a busy line) ----
    private suspend fun acceptLoop() {
        val server = try {
            // Stored so stop() can close it; accept then throws SocketException and the loop
            // breaks.
            ServerSocket(RemoteContract.TCP_PORT).also { serverSocket = it }
        } catch (e: Exception) {
            DebugLog.log("remote", "cannot listen on ${RemoteContract.TCP_PORT}: $e")
            // A listen failure marks the whole host as stopped; the discovery loop sees running
            // false within about a second.
            state = State.STOPPED
            running.set(false)
            return
        }
        while (running.get()) {
            val socket = try { server.accept() } catch (e: SocketException) { break } catch (e: Exception) {
                DebugLog.log("remote", "accept failed: $e"); break
            }
            // While a session is active, a new client gets the busy line and is closed.
            if (!serving.compareAndSet(false, true)) {
                val peer = socket.inetAddress?.hostAddress ?: "?"
                DebugLog.log("remote", "rejecting $peer: already serving a client")
                runCatching {
                    val stream = socket.getOutputStream()
                    stream.write((RemoteContract.busyLine() + "\n").toByteArray())
                    stream.flush()
                }
                runCatching { socket.close() }
                continue
            }
            scope?.launch {
                // The finally releases serving even when serve throws, so the next client can be
                // accepted.
                try { serve(socket) } finally { serving.set(false) }
            }
        }
        runCatching { server.close() }
    }

    // ---- client session ----
    private fun serve(socket: Socket) {
        val peer = socket.inetAddress?.hostAddress ?: "?"
        DebugLog.log("remote", "client connected from $peer")
        clientAddress = peer
        // With a 100 ms read timeout, each pass alternates between reading commands and writing
        // frames.
        try { socket.tcpNoDelay = true; socket.soTimeout = 100 } catch (_: Exception) {}
        val out = socket.getOutputStream().buffered(131072)
        val input = socket.getInputStream()
        var streaming = false
        var counter = 0
        var sentFrames = 0
        var lastWrite = System.currentTimeMillis()
        val lineBuf = StringBuilder()
        try {
            while (running.get()) {
                // ---- commands ----
                for (raw in drainLines(input, lineBuf)) {
                    val line = raw.trim()
                    if (line.isEmpty()) continue
                    // While streaming, only start and stop produce replies; hello, ffc and unknown
                    // commands write no text then.
                    when (RemoteContract.commandOf(line)) {
                        "hello" ->
                            if (!streaming) writeLine(out, RemoteContract.welcomeLine(
                                160, 120,
                                15, serial))
                        "start" -> if (!streaming) {
                            streaming = true; state = State.STREAMING
                            writeLine(out, RemoteContract.streamStartLine())
                            DebugLog.log("remote", "streaming to $peer")
                        }
                        "stop" -> if (streaming) {
                            streaming = false; state = State.WAITING
                            writeLine(out, RemoteContract.streamStopLine())
                        }
                        "ffc" -> {
                            onFfcRequest?.invoke()
                            if (!streaming) writeLine(out, RemoteContract.okLine())
                        }
                        else -> if (RemoteContract.typeOf(line).isEmpty() && !streaming)
                            writeLine(out, RemoteContract.errorLine("unknown command"))
                    }
                }
                // ---- frames ----
                if (streaming) {
                    var wrote = false
                    while (true) {
                        // Each pass drains up to the eight queued frames; counter numbers them
                        // from 0 within this session.
                        val f = frameQueueRef?.tryReceive()?.getOrNull() ?: break
                        out.write(RemoteContract.encodeFramePacket(
                            f.pixels, counter, if (f.meta.renders) 1 else 0,
                            f.meta.phase, f.meta.shutter))
                        wrote = true; counter++; sentFrames++
                    }
                    if (wrote) { out.flush(); lastWrite = System.currentTimeMillis() }
                    else if (System.currentTimeMillis() - lastWrite >= 3000L) {
                        writeLine(out, RemoteContract.pingLine()); lastWrite = System.currentTimeMillis()
                    }
                    // The log fires only when a batch ends exactly on a multiple of 300; going
                    // from 299 to 301 in one batch logs nothing.
                    if (wrote && sentFrames % 300 == 0) DebugLog.log("remote", "frames=$sentFrames to $peer")
                }
                Thread.sleep(5)
            }
        } catch (e: Exception) {
            DebugLog.log("remote", "client $peer error: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // A live host goes back to waiting; after stop() it is STOPPED, even if a start line
            // was handled after stop() had set that.
            if (streaming) state = if (running.get()) State.WAITING else State.STOPPED
            clientAddress = null
            runCatching { socket.close() }
            DebugLog.log("remote", "client $peer disconnected (frames=$sentFrames)")
        }
    }

    /** Non-blocking-ish read accumulator: returns the complete lines available. */
    private fun drainLines(input: InputStream, buf: StringBuilder): List<String> {
        val out = ArrayList<String>(2)
        val chunk = ByteArray(1024)
        // read returns at least one byte or blocks, so each call ends only on the 100 ms timeout,
        // end of stream or an error, and takes about 100 ms even when data arrives.
        while (true) {
            val n = try {
                input.read(chunk)
            } catch (e: SocketTimeoutException) {
                break
            } catch (e: Exception) {
                // read errors only matter while the host is still running
                if (running.get()) throw e
                break
            }
            // A read of -1 means the peer closed; the throw reaches serve's catch and ends the
            // session.
            if (n < 0) throw SocketException("client closed the control connection")
            if (n == 0) break
            for (i in 0 until n) {
                val b = chunk[i]
                // LF ends a line and CR is dropped, so both LF and CRLF work. Each byte becomes
                // one char. A partial line stays in buf across calls. Past 4096 chars, further
                // bytes are dropped until the next newline.
                if (b.toInt() == 0x0A) { out.add(buf.toString()); buf.setLength(0) }
                else if (b.toInt() != 0x0D) { if (buf.length < 4096) buf.append(b.toInt().toChar()) }
            }
        }
        return out
    }

    private fun writeLine(out: BufferedOutputStream, line: String) {
        // The flush sends each reply at once instead of leaving it in the 131072-byte buffer.
        out.write(line.toByteArray())
        out.write(0x0A)
        out.flush()
    }
}
