package com.mellabex.thermal.net

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire format of Remote mode. Control lines are one JSON object each: commands carry "cmd",
 * replies and the UDP beacon carry "type". After the stream-start line the host sends frame
 * packets (see [encodeFramePacket]), with ping lines between them while it has no frame.
 */
object RemoteContract {
    const val TCP_PORT = 47511
    private const val BEACON_TYPE = "mag160c-host"

    data class HostInfo(val name: String, val serial: Long, val address: String, val tcpPort: Int)

    fun hostBeacon(name: String, serial: Long): String =
        JSONObject().put("type", BEACON_TYPE).put("name", name).put("serial", serial).put("tcp", TCP_PORT).toString()

    /** null when [text] is no host beacon. */
    fun parseBeacon(text: String, fromAddress: String): HostInfo? {
        val o = json(text) ?: return null
        if (o.optString("type") != BEACON_TYPE) return null
        return HostInfo(o.optString("name"), o.optLong("serial"), fromAddress, o.optInt("tcp", TCP_PORT))
    }

    fun cmd(name: String): String = JSONObject().put("cmd", name).toString()
    fun hello(name: String): String = JSONObject().put("cmd", "hello").put("name", name).toString()

    /** The command a line carries, "" when none. */
    fun commandOf(line: String): String = json(line)?.optString("cmd") ?: ""

    /** The type of a reply line, "" when none. */
    fun typeOf(line: String): String = json(line)?.optString("type") ?: ""

    fun welcomeLine(w: Int, h: Int, fps: Int, serial: Long): String =
        reply("welcome").put("w", w).put("h", h).put("fps", fps).put("serial", serial).toString()
    fun streamStartLine(): String = reply("stream-start").toString()
    fun streamStopLine(): String = reply("stream-stop").toString()
    fun okLine(): String = reply("ok").toString()
    fun errorLine(msg: String): String = reply("error").put("message", msg).toString()
    fun pingLine(): String = reply("ping").toString()
    fun busyLine(): String = reply("busy").toString()
    fun isBusyLine(line: String): Boolean = typeOf(line) == "busy"

    private fun reply(type: String) = JSONObject().put("type", type)
    private fun json(text: String): JSONObject? = runCatching { JSONObject(text.trim()) }.getOrNull()

    // ---- frame packets: magic, counter, renders, FFC phase, shutter, length, then the raw pixels ----
    private const val FRAME_MAGIC = 0x4D464631 // "MFF1"
    private const val FRAME_HEADER = 24
    private const val MAX_PIXELS = 1 shl 20

    class FramePacket(val pixels: ByteArray, val ffcPhase: Int, val shutter: Int, val counter: Int, val renders: Int)

    fun encodeFramePacket(pixels: ByteArray, counter: Int, renders: Int, phase: Int, shutter: Int): ByteArray =
        ByteBuffer.allocate(FRAME_HEADER + pixels.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(FRAME_MAGIC).putInt(counter).putInt(renders).putInt(phase).putInt(shutter).putInt(pixels.size)
            .put(pixels).array()

    /** Reassembles packets from a byte stream cut anywhere; bytes outside packets (ping lines) are skipped. */
    class FramePacketReader {
        private val pending = ByteArrayOutputStream()

        fun feed(bytes: ByteArray): List<FramePacket> {
            pending.write(bytes)
            val buf = ByteBuffer.wrap(pending.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            val out = ArrayList<FramePacket>()
            var p = 0
            while (p + FRAME_HEADER <= buf.limit()) {
                val len = buf.getInt(p + 20)
                if (buf.getInt(p) != FRAME_MAGIC || len !in 0..MAX_PIXELS) { p++; continue }
                if (p + FRAME_HEADER + len > buf.limit()) break
                val pixels = ByteArray(len).also { buf.position(p + FRAME_HEADER); buf.get(it) }
                out += FramePacket(pixels, buf.getInt(p + 12), buf.getInt(p + 16), buf.getInt(p + 4), buf.getInt(p + 8))
                p += FRAME_HEADER + len
            }
            val rest = buf.array().copyOfRange(p, buf.limit())
            pending.reset(); pending.write(rest)
            return out
        }
    }
}
