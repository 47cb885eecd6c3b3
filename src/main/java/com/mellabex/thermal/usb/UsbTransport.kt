package com.mellabex.thermal.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import com.mellabex.thermal.media.DebugLog

/**
 * The camera's USB link through android.hardware.usb: finds the MAG160C (vendor 0x833C), asks
 * for permission, opens it and claims its interface, and hands out the bulk endpoints.
 */
class UsbTransport(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    private var device: UsbDevice? = null
    private var iface: UsbInterface? = null
    private var conn: UsbDeviceConnection? = null

    /** The first attached MAG160C, also kept as this transport's device. */
    fun findDevice(): UsbDevice? =
        manager.deviceList.values.firstOrNull { it.vendorId == VENDOR_ID }?.also { device = it }

    fun useDevice(dev: UsbDevice) { device = dev }

    /** Answers at once when permission is held, else after the system's permission dialog. */
    fun requestPermission(onResult: (Boolean) -> Unit) {
        val dev = device ?: run { onResult(false); return }
        if (manager.hasPermission(dev)) { onResult(true); return }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                appContext.unregisterReceiver(this)
                onResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        appContext.registerReceiver(receiver, IntentFilter(ACTION_PERMISSION),
            if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0)
        // Mutable, so the system can add the device and the answer to the intent.
        val pi = PendingIntent.getBroadcast(appContext, 0,
            Intent(ACTION_PERMISSION).setPackage(appContext.packageName), PendingIntent.FLAG_MUTABLE)
        manager.requestPermission(dev, pi)
    }

    /** openDevice + claimInterface on the interface that holds the bulk endpoints. */
    fun open(): Boolean {
        val dev = device ?: return false
        val c = manager.openDevice(dev) ?: return false
        val intf = (0 until dev.interfaceCount).map { dev.getInterface(it) }.firstOrNull { it.endpointCount > 0 }
        if (intf == null || !c.claimInterface(intf, true)) {
            DebugLog.log("usb", "claimInterface failed")
            c.close(); return false
        }
        conn = c; iface = intf
        return true
    }

    /** (command OUT, response IN, stream IN): the first bulk OUT and the first two bulk INs other than 0x84. */
    fun endpoints(): Triple<UsbEndpoint?, UsbEndpoint?, UsbEndpoint?> {
        val eps = bulkEndpoints()
        val ins = eps.filter { it.direction == UsbConstants.USB_DIR_IN && it.address != CALI_EP }
        return Triple(eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }, ins.getOrNull(0), ins.getOrNull(1))
    }

    fun endpointByAddress(address: Int): UsbEndpoint? = bulkEndpoints().firstOrNull { it.address == address }

    fun connection(): UsbDeviceConnection? = conn

    fun close() {
        val c = conn ?: return
        iface?.let { runCatching { c.releaseInterface(it) } }
        c.close()
        conn = null; iface = null
    }

    private fun bulkEndpoints(): List<UsbEndpoint> {
        val intf = iface ?: return emptyList()
        return (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
    }

    companion object {
        const val VENDOR_ID = 0x833C
        const val CALI_EP = 0x84
        const val ACTION_PERMISSION = "com.mellabex.thermal.USB_PERMISSION"
    }
}
