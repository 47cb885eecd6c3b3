/*
 * Finds Hub hosts by listening for UDP beacons and opens TCP connections to them as a
 * RemoteSession. discover starts a background IO loop in the caller's scope that binds a UDP
 * socket and parses each datagram with RemoteContract.parseBeacon. It limits repeats per address
 * and TCP port and pushes results into a shared flow, closing the socket when the loop ends.
 * connect sets up a socket on the IO dispatcher and starts the session's reader before returning
 * it. Any failure is logged and returns null.
 */
package com.mellabex.thermal.net

import com.mellabex.thermal.media.DebugLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Client side of Remote mode: find Hub hosts on the LAN, connect, and open a
 * [RemoteSession].
 */
object RemoteClient {

    /**
     * Listen for Hub beacons on UDP port 47510 for as long as [scope] is
     * active. Emits each distinct host (by address and TCP port) at most once
     * every 3 seconds.
     */
    fun discover(scope: CoroutineScope): Flow<RemoteContract.HostInfo> {
        // tryEmit never suspends, so a slow collector loses the oldest queued hosts instead of
        // stalling the loop. With no replay, beacons emitted before collection starts are not
        // seen.
        val out = MutableSharedFlow<RemoteContract.HostInfo>(
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        scope.launch(Dispatchers.IO) {
            val socket = try {
                // Passing null creates an unbound socket, so reuseAddress can take effect before
                // bind.
                DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    // Receive returns at least once a second, so isActive is rechecked and
                    // cancelling the scope ends the loop.
                    soTimeout = 1000
                    bind(InetSocketAddress(47510))
                }
            } catch (e: Exception) {
                DebugLog.log("remote", "discovery bind failed: $e")
                return@launch
            }
            val buf = ByteArray(4096)
            val lastSeen = HashMap<String, Long>()   // "addr:port" -> last-emit ms
            try {
                while (isActive) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    } catch (e: Exception) {
                        // Other receive errors end the loop only if the coroutine is cancelled;
                        // otherwise listening continues.
                        if (!isActive) break
                        continue
                    }
                    val text = String(buf, 0, packet.length)
                    val from = packet.address?.hostAddress ?: continue
                    val info = RemoteContract.parseBeacon(text, from) ?: continue
                    val now = System.currentTimeMillis()
                    val key = "${info.address}:${info.tcpPort}"
                    val prev = lastSeen[key]
                    // Example: a host emitted at 10000 ms is dropped at 11500 and emitted again at
                    // 13000.
                    if (prev == null || now - prev >= 3000) {
                        lastSeen[key] = now
                        out.tryEmit(info)
                    }
                }
            } finally {
                runCatching { socket.close() }
            }
        }
        return out.asSharedFlow()
    }

    /**
     * Connect to a Hub at [host]:[port]. Returns a [RemoteSession] whose
     * reader has been started, or null if the connection fails.
     */
    suspend fun connect(host: String, port: Int = RemoteContract.TCP_PORT, scope: CoroutineScope): RemoteSession? =
        withContext(Dispatchers.IO) {
            try {
                val socket = Socket()
                socket.connect(InetSocketAddress(host, port), 4000)
                socket.tcpNoDelay = true
                // Reads on this socket throw SocketTimeoutException after 100 ms without data.
                socket.soTimeout = 100
                val session = RemoteSession(host, port, socket, scope)
                // The reader is started here, so the caller receives a session that is already
                // reading.
                session.startReader()
                DebugLog.log("remote", "connected to $host:$port")
                session
            } catch (e: Exception) {
                DebugLog.log("remote", "connect $host:$port failed: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }
}
