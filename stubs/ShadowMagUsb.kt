package com.mellabex.thermal.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbManager

/**
 * Stand-in for the USB host parts Robolectric lacks: the transfers of a UsbDeviceConnection go
 * to the [SimulatedMag160c] that is plugged in, one queue per endpoint with real timeouts.
 */
@Implements(UsbDeviceConnection::class)
class ShadowMagUsb {
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val dev = attached ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) dev.write(buffer, length)
        else dev.read(endpoint.address, buffer, length, timeout)
    }

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int = length

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = attached != null

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    fun close() = Unit

    companion object {
        @Volatile var attached: SimulatedMag160c? = null
        /** The answer the user gives to the permission dialog. */
        @Volatile var grant = true

        @JvmStatic @Resetter
        fun reset() { attached = null; grant = true }
    }
}

/** Stand-in for the system's USB permission dialog: answers with [ShadowMagUsb.grant]. */
@Implements(UsbManager::class)
class ShadowMagUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        if (ShadowMagUsb.grant) grantPermission(device)
        pi.send(ApplicationProvider.getApplicationContext(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, ShadowMagUsb.grant))
    }
}
