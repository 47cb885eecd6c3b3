package com.mellabex.thermal.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.mellabex.thermal.core.OfficialTables
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the MAG160C camera (a device, so it is simulated, not rebuilt). It answers the
 * commands IrSession sends on the response endpoint 0x81, serves its calibration file on 0x84
 * and, while streaming, sends frames on 0x82: a flat shutter frame between FFC(0) and FFC(1),
 * else a scene of a 30 °C background with a 60 °C spot, at a steady shutter temperature.
 * [ShadowMagUsb] routes Robolectric's USB host to the device that is plugged in.
 */
class SimulatedMag160c(private val caliFile: ByteArray, private val fps: Int = 15) {
    /** Tests set a wrong magic to see the handshake refused. */
    @Volatile var handshakeMagic = MAGIC_PARAMETER1
    /** When set, GetCaliFile is acknowledged but no data follows. */
    @Volatile var stallCali = false
    /** Every command code received, in order. */
    val commands = CopyOnWriteArrayList<Int>()
    @Volatile var shutterClosed = false; private set
    @Volatile var streaming = false; private set

    private val inbound = ConcurrentHashMap<Int, LinkedBlockingQueue<ByteArray>>()
    private val leftover = ConcurrentHashMap<Int, ByteArray>()
    private var streamer: Thread? = null

    val device: UsbDevice by lazy {
        fun ep(addr: Int) = UsbEndpoint(addr, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        val intf = UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        intf.setEndpoints(arrayOf(ep(EP_OUT), ep(EP_RESP), ep(EP_STREAM), ep(EP_CALI)))
        val cfg = UsbConfiguration(1, "cfg", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, 0x0160, 0, 0, 0, "Mellabex", "MAG160C", "1.00",
            arrayOf(cfg), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "0001" })
    }

    /** Attaches the camera to the host and sends the attach broadcast (then idles the main looper). */
    fun plugIn(context: Context, grantPermission: Boolean = true) {
        ShadowMagUsb.attached = this
        ShadowMagUsb.grant = grantPermission
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun unplug(context: Context) {
        stopStream()
        if (ShadowMagUsb.attached === this) ShadowMagUsb.attached = null
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A bulk OUT transfer: one command. */
    fun write(data: ByteArray, length: Int): Int {
        if (length < 4) return length
        val b = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        val code = b.getInt(0)
        commands += code
        when (code) {
            CMD_PARAMETER1 -> respond(handshakeMagic, ByteArray(56).also {
                val p = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
                p.putInt(0, SERIAL); p.putInt(4, 3 shl 24); p.putInt(16, 160); p.putInt(20, 120); p.putInt(24, fps)
            })
            CMD_PARAMETER2 -> respond(MAGIC_PARAMETER2, ByteArray(16))
            CMD_CALI_INFO -> respond(MAGIC_CALI_INFO, ByteArray(16).also {
                val p = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
                p.putInt(0, caliFile.size); p.putLong(8, CALI_DATE)
            })
            CMD_LIFETIME -> respond(MAGIC_LIFETIME, ByteArray(4).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 3_600_000) })
            CMD_CALI_FILE -> { respond(code, ByteArray(0)); if (!stallCali) queue(EP_CALI).put(caliFile) }
            CMD_START -> { respond(code, ByteArray(0)); startStream() }
            CMD_STOP -> { stopStream(); respond(code, ByteArray(0)) }
            CMD_FFC -> { shutterClosed = length >= 8 && b.getInt(4) == 0; respond(code, ByteArray(0)) }
            else -> respond(code, ByteArray(0))
        }
        return length
    }

    /** A bulk IN transfer: what the endpoint holds, up to [length]; -1 after [timeoutMs] of silence. */
    fun read(address: Int, buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        val data = leftover.remove(address) ?: queue(address).poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, data.size)
        System.arraycopy(data, 0, buffer, 0, n)
        if (n < data.size) leftover[address] = data.copyOfRange(n, data.size)
        return n
    }

    private fun queue(address: Int) = inbound.getOrPut(address) { LinkedBlockingQueue() }

    private fun respond(magic: Int, payload: ByteArray) {
        val out = ByteBuffer.allocate(4 + payload.size).order(ByteOrder.LITTLE_ENDIAN).putInt(magic).put(payload).array()
        queue(EP_RESP).put(out)
    }

    private fun startStream() {
        if (streaming) return
        streaming = true
        streamer = Thread({
            var count = 0
            val scene = sceneCounts()
            val shutter = IntArray(160 * 120) { SHUTTER_LEVEL }
            while (streaming) {
                // A reader that falls behind loses frames rather than piling them up.
                if (queue(EP_STREAM).size < 2) queue(EP_STREAM).put(frame(count++, if (shutterClosed) shutter else scene, SHUTTER_TEMP))
                Thread.sleep(1000L / fps)
            }
        }, "mag160c-sim").apply { isDaemon = true; start() }
    }

    private fun stopStream() {
        streaming = false
        streamer?.join(1000)
        streamer = null
    }

    companion object {
        const val VENDOR_ID = 0x833C
        const val EP_OUT = 0x01
        const val EP_RESP = 0x81
        const val EP_STREAM = 0x82
        const val EP_CALI = 0x84
        const val SERIAL = 160001
        const val CALI_DATE = 20260801L
        const val CMD_PARAMETER1 = 1807136363
        const val CMD_PARAMETER2 = 1807136364
        const val CMD_CALI_INFO = 1807136367
        const val CMD_CALI_FILE = 1807136368
        const val CMD_FFC = 1807136370
        const val CMD_START = 1807136371
        const val CMD_STOP = 1807136372
        const val CMD_LIFETIME = 1807136373
        const val MAGIC_PARAMETER1 = 1538635099
        const val MAGIC_PARAMETER2 = 1538635100
        const val MAGIC_CALI_INFO = 1538635102
        const val MAGIC_LIFETIME = 1538635105
        /** The shutter reads the bundled DDT's NUC level, so the NUC counts equal the scene's counts. */
        const val SHUTTER_LEVEL = 8000
        const val SHUTTER_TEMP = 30000
        const val BACKGROUND_C = 30.0
        const val SPOT_C = 60.0
        const val SPOT_X = 110
        const val SPOT_Y = 40

        /** Sensor counts of a black body at [tempC]: the inverse of TempMath's table lookup. */
        fun countsAt(tempC: Double): Int {
            val pos = (tempC * 1000 + 150_000) / 4096
            val i = pos.toInt()
            val t2e = OfficialTables.T2E[i] + (OfficialTables.T2E[i + 1] - OfficialTables.T2E[i]) * (pos - i)
            return ((t2e + 5797) / 3).toInt()
        }

        /** The scene: background with a spot of radius 5 around ([SPOT_X], [SPOT_Y]). */
        fun sceneCounts(): IntArray {
            val bg = countsAt(BACKGROUND_C); val spot = countsAt(SPOT_C)
            return IntArray(160 * 120) { i ->
                val dx = i % 160 - SPOT_X; val dy = i / 160 - SPOT_Y
                if (dx * dx + dy * dy <= 25) spot else bg + (i % 160) / 16
            }
        }

        /** One stream frame: 28-byte header, raw little-endian counts, 28 bytes of meta (shutter @8). */
        fun frame(count: Int, counts: IntArray, shutter: Int): ByteArray {
            val b = ByteBuffer.allocate(28 + counts.size * 2 + 28).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(0, 0x4D414746).putInt(4, count).putInt(8, counts.size * 2).putInt(12, 1)
            counts.forEachIndexed { i, c -> b.putShort(28 + i * 2, c.toShort()) }
            b.putInt(28 + counts.size * 2 + 8, shutter)
            return b.array()
        }
    }
}
