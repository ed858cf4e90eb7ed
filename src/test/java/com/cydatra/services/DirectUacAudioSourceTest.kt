/*
 * Builds a USB audio device in Robolectric's UsbManager without permission and starts
 * DirectUacAudioSource. It answers the source's permission request with a denial, then grants
 * permission and checks that a second start delivers audio buffers.
 */
package com.cydatra.services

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
import androidx.test.core.app.ApplicationProvider
import com.cydatra.awaitTrue
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectUacAudioSourceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aStartAfterTheUserDeniedPermissionAsksAgain() {
        // Endpoint 0x81 has the direction bit set, so it is an IN endpoint (device to host); it is
        // isochronous, with 96-byte packets and an interval of 1.
        val endpoint = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 96, 1)
        // The interface has class audio and subclass 2, the subclass the USB audio class uses for
        // streaming interfaces.
        val streaming = UsbInterface(0, 0, "mic", UsbConstants.USB_CLASS_AUDIO, 2, 0).apply { setEndpoints(arrayOf(endpoint)) }
        val configuration = UsbConfiguration(1, "audio", 0, 50).apply { setInterfaces(arrayOf(streaming)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Acme", "Webcam Mic", "1.0",
            arrayOf(configuration), "serial", false, true, false, false, false
        ).build(IUsbSerialReader.Default())
        val usbManager = context.getSystemService(UsbManager::class.java)!!
        // The device is added without permission, so the first start has to ask for it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        val buffers = AtomicInteger()
        DirectUacAudioSource(context).use { source ->
            assertTrue(source.start({ buffers.incrementAndGet() }))
            // The system's answer to the permission request when the user denies it.
            context.sendBroadcast(
                Intent("com.jiangdg.usb.USB_PERMISSION").setPackage(context.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            )
            // Running the main looper delivers the denial to the source's receiver before the next
            // step.
            shadowOf(Looper.getMainLooper()).idle()

            usbManager.grantPermission(device) // the user allows it the second time
            // After the denial, a second start must still succeed and, now that permission is
            // held, deliver buffers.
            assertTrue(source.start({ buffers.incrementAndGet() }))
            awaitTrue(message = "USB audio") { buffers.get() > 0 }
        }
    }
}
