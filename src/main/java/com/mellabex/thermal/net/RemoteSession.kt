package com.mellabex.thermal.net

import com.mellabex.thermal.media.DebugLog
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * One live controller↔host TCP connection.
 *
 * - Inbound: a single reader coroutine owns the stream. It collects
 *   newline-terminated control lines into `lines` until a stream-start line
 *   arrives, then hands every following byte to the frame reader, whose parsed
 *   packets go to `frames`. A socket timeout just loops without discarding bytes.
 * - Outbound commands go through a single writer coroutine so callers never
 *   block on the socket.
 * - On any death (EOF / watchdog / error) `closedFlow` emits once.
 */
class RemoteSession internal constructor(
    val host: String,
    val port: Int,
    private val socket: Socket,
    private val scope: CoroutineScope,
) {
    /** Control lines received outside streaming, including the stream-start line. */
    private val _lines = MutableSharedFlow<String>(replay = 8, extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Replay 8 lets a late collector still see recent lines, including stream-start. DROP_OLDEST
     * means tryEmit never fails.
     */
    val lines: SharedFlow<String> = _lines.asSharedFlow()

    /** Frame packets from the host (already framed and parsed). */
    private val _frames = MutableSharedFlow<RemoteContract.FramePacket>(replay = 0, extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val frames: Flow<RemoteContract.FramePacket> = _frames.asSharedFlow()

    /** Total frames received. */
    @Volatile
    var frameCount = 0
        private set

    @Volatile
    private var streaming = false

    private val closed = AtomicBoolean(false)
    private val outQueue = Channel<String>(capacity = Channel.UNLIMITED)
    private val writerStarted = AtomicBoolean(false)

    /** Wall-clock ms of the last inbound data (drives the watchdog). */
    @Volatile
    var lastDataMs = System.currentTimeMillis()
        private set

    // Replayed: the viewer subscribes only after its setup, and a host lost before that must still close it.
    private val _closedFlow = MutableSharedFlow<Unit>(replay = 1)
    val closedFlow: Flow<Unit> = _closedFlow.asSharedFlow()

    fun isOpen(): Boolean = !closed.get() && !socket.isClosed

    /** Start the reader (and watchdog). */
    internal fun startReader() {
        scope.launch(Dispatchers.IO) {
            val input = socket.getInputStream()
            val framer = RemoteContract.FramePacketReader()
            val chunk = ByteArray(65536)
            val lineBuf = StringBuilder()
            try {
                while (!closed.get() && isActive) {
                    val n = try {
                        input.read(chunk)
                    } catch (e: SocketTimeoutException) {
                        // No byte within the read timeout: NOT a disconnect.
                        // Fall through to the keep-alive watchdog; the stream
                        // position is untouched (nothing was consumed).
                        0
                    }
                    if (n < 0) {
                        DebugLog.log("remote", "host closed the connection")
                        break
                    }
                    if (n > 0) {
                        lastDataMs = System.currentTimeMillis()
                        var i = 0
                        // A single chunk may hold many frames + JSON lines and a
                        // frame can split across reads: carry framer state across.
                        while (i < n) {
                            if (streaming) {
                                // The framer keeps partial-frame state between calls, so a frame
                                // split across reads is completed on a later feed. The rest of the
                                // chunk is consumed, hence the break.
                                val pkts = framer.feed(chunk.copyOfRange(i, n))
                                for (p in pkts) {
                                    // Only the reader coroutine increments this, so the non-atomic
                                    // ++ has a single writer.
                                    frameCount++
                                    _frames.tryEmit(p)
                                }
                                break
                            }
                            // Control phase: accumulate JSON lines byte-wise so a
                            // stream-start arriving mid-chunk switches to framed
                            // mode without losing the following frame bytes.
                            var streamStart = -1
                            while (i < n) {
                                // Each byte becomes one char here, so control lines are handled
                                // one byte at a time rather than decoded as UTF-8.
                                val c = chunk[i].toInt().toChar()
                                i++
                                if (c == '\n') {
                                    val line = lineBuf.toString()
                                    lineBuf.setLength(0)
                                    if (line.isNotBlank()) {
                                        if (RemoteContract.typeOf(line) == "stream-start") {
                                            streaming = true
                                            // The stream-start line is still emitted, ahead of any
                                            // frame that follows it.
                                            _lines.tryEmit(line)
                                            // The index just past the stream-start newline. Bytes
                                            // after it in this same chunk belong to the frame
                                            // stream and are fed to the framer below.
                                            streamStart = i
                                            break
                                        }
                                        _lines.tryEmit(line)
                                    }
                                } else if (c != '\r' && lineBuf.length < 4096) {
                                    lineBuf.append(c)
                                }
                            }
                            if (streamStart >= 0) {
                                val pkts = framer.feed(chunk.copyOfRange(streamStart, n))
                                for (p in pkts) {
                                    frameCount++
                                    _frames.tryEmit(p)
                                }
                                break
                            }
                            // chunk exhausted while still in control phase → next read
                        }
                    } else {
                        // Only reached when a read timed out or returned 0. With the 10000 ms
                        // limit, a host silent for over 10 s ends the session.
                        if (System.currentTimeMillis() - lastDataMs > 10000L) {
                            DebugLog.log("remote", "no data for 10000 ms, closing")
                            break
                        }
                        delay(10)
                    }
                }
            } catch (e: Exception) {
                // Once closed is set, errors are expected (the socket was closed under a blocking
                // read), so they are not logged.
                if (!closed.get()) DebugLog.log("remote", "session error: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Read before close(), so closedFlow emits only when the reader itself ends a
                // session that was still open. An explicit close() by a caller never emits.
                val wasOpen = !closed.get()
                close()
                if (wasOpen) _closedFlow.tryEmit(Unit)
            }
        }
    }

    /** Ask the host to start streaming. */
    fun startStream() {
        if (closed.get()) return
        send(RemoteContract.cmd("start"))
    }

    /** Ask the host to stop streaming. */
    fun stopStream() {
        // Reverts to line parsing at once, without waiting for the host to confirm.
        streaming = false
        send(RemoteContract.cmd("stop"))
    }

    /** Ask the host to run a shutter calibration. */
    fun requestFfc() = send(RemoteContract.cmd("ffc"))

    /** Say hello with our device name. */
    fun hello(name: String) = send(RemoteContract.hello(name))

    private fun send(cmd: String) {
        if (closed.get()) return
        ensureWriter()
        // The channel is unlimited, so this never suspends. After close() the send fails silently.
        outQueue.trySend(cmd)
    }

    private fun ensureWriter() {
        // The compare-and-set guarantees exactly one writer coroutine, started lazily on the first
        // send.
        if (!writerStarted.compareAndSet(false, true)) return
        scope.launch(Dispatchers.IO) {
            try {
                val out = socket.getOutputStream()
                for (cmd in outQueue) {
                    // Commands still queued when the session closes are dropped.
                    if (closed.get()) break
                    out.write((cmd + "\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                }
            } catch (e: Exception) {
                if (!closed.get()) DebugLog.log("remote", "writer ended: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    fun close() {
        // getAndSet makes close idempotent. Closing the channel ends the writer loop, and closing
        // the socket unblocks the reader.
        if (closed.getAndSet(true)) return
        runCatching { outQueue.close() }
        runCatching { socket.close() }
    }
}
