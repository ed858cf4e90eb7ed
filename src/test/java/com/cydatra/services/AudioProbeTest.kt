package com.cydatra.services

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.cydatra.runWithMainLooper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioProbeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    private fun feed(sample: Short) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
                audioData[i] = sample.toByte()
                audioData[i + 1] = (sample.toInt() shr 8).toByte()
            }
            return sizeInBytes
        }
    })

    @Test
    fun listsDeviceRoutesAndTellsSignalFromSilence() {
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        val usbMic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(usbMic, "mPort"), "mSamplingRates", intArrayOf(48_000))
        shadowOf(audioManager).setInputDevices(listOf(usbMic))
        val diagnostics = AudioInputDiagnostics(context)
        val routes = diagnostics.listRoutes()
        assertTrue(routes.any { it.deviceType == AudioDeviceInfo.TYPE_USB_DEVICE && it.label.startsWith("Device mic") && it.sampleRate == 48_000 })
        val route = routes.first()

        feed(3000)
        val loud = runWithMainLooper { diagnostics.probeRoute(route, durationMs = 500) {} }
        assertEquals("Signal detected", loud.status)
        assertTrue(loud.reads > 0)

        feed(0)
        val updates = mutableListOf<String>()
        val quiet = runWithMainLooper { diagnostics.probeRoute(route, durationMs = 500) { updates += it.status } }
        assertEquals("Silent", quiet.status)
        assertEquals(listOf("Opening", "Listening"), updates.take(2))
        // The probe restores the audio mode it switched to communication mode.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun listsAndProbesAUsbAudioDevice() {
        val microphone = UsbInterface(0, 0, "mic", UsbConstants.USB_CLASS_AUDIO, 2, 0).apply { setEndpoints(arrayOf()) }
        val configuration = UsbConfiguration(1, "audio", 0, 50).apply { setInterfaces(arrayOf(microphone)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Acme", "Webcam Mic", "1.0",
            arrayOf(configuration), "serial", false, true, false, false, false
        ).build(IUsbSerialReader.Default())
        val usbManager = context.getSystemService(UsbManager::class.java)
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)

        DirectUsbAudioDiagnostics(context).use { diagnostics ->
            val listed = diagnostics.listDevices().single()
            assertEquals("Webcam Mic (1234:5678)", listed.label)
            assertTrue(listed.hasAudioStreaming && listed.hasPermission)

            val reading = runWithMainLooper { diagnostics.probe(listed, durationMs = 600) {} }
            assertEquals("USB signal detected", reading.status)
            assertEquals(16, reading.bits)
            assertTrue(reading.callbacks > 0)
        }
    }
}
