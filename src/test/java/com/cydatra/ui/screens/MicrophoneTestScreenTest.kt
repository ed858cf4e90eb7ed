/*
 * Drives the microphone test screen under Robolectric with faked audio inputs and a faked USB
 * device. The first test registers one USB input reporting 48 kHz and an AudioRecord feed where
 * only the MIC source hears a tone. It then probes all routes, stops, and refreshes to clear the
 * readings. The second test adds a USB audio-class device without permission, grants it, and taps
 * the direct test until a USB signal is reported. Probes finish only while runUntil moves the
 * looper and clock, and clearSource resets the class-wide AudioRecord feed after each test.
 */
package com.cydatra.ui.screens

import android.Manifest
import android.app.Application
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.cydatra.ui.theme.CydaTraTheme
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/** The microphone test screen: input routes probed through AudioRecord, and a USB microphone probed directly. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // tall enough for the first two route cards with their readings
class MicrophoneTestScreenTest {
    /**
     * Kept private and wrapped by rules, so ComponentActivity is declared before this rule
     * launches it.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule
    val rules = declaringComponentActivity(rule)

    /**
     * The source provider is set on the ShadowAudioRecord class, not on one instance, so it is
     * cleared after each test to keep the tone out of the next one.
     */
    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    /**
     * Matches any node containing text, case-sensitively, without asserting, so runUntil can poll
     * it; "Signal detected" does not match "USB signal detected".
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Keeps the main looper and Robolectric's clock (which times the probes) moving until [condition]. */
    private fun runUntil(what: String, condition: () -> Boolean) {
        // The 30 s deadline is wall-clock time. Each pass also moves simulated time by 50 ms, so
        // one wait can cover many simulated seconds.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // The 5 ms sleep gives work on other threads real time to run between looper advances.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun showScreen() {
        // RECORD_AUDIO is granted before composing, so the screen starts with the permission
        // already in place.
        shadowOf(rule.activity.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.setContent { CydaTraTheme { MicrophoneTestScreen(onBack = {}) } }
    }

    @Test
    fun probesEachRouteThenStopsAndRefreshes() {
        val usbMic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
        // Writes the device port's mSamplingRates by reflection so the device reports 48000 Hz,
        // which the screen lists as "@ 48000Hz".
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(usbMic, "mPort"), "mSamplingRates", intArrayOf(48_000))
        shadowOf(rule.activity.getSystemService(AudioManager::class.java)).setInputDevices(listOf(usbMic))
        // The MIC source hears a steady tone, every other source silence.
        ShadowAudioRecord.setSourceProvider { record ->
            val sample = if (record.audioSource == MediaRecorder.AudioSource.MIC) 3000 else 0
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Each 16-bit sample is written little-endian, low byte first: 3000 is 0x0BB8, so
                 * the bytes are 0xB8 then 0x0B. The range stops before an odd trailing byte, which
                 * is left unwritten.
                 */
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
                        audioData[i] = sample.toByte()
                        audioData[i + 1] = (sample shr 8).toByte()
                    }
                    // Always reports the whole request as read, so no read comes back short.
                    return sizeInBytes
                }
            }
        }
        showScreen()
        // performScrollToNode fails if no node matches, so these two calls also assert that both
        // route cards are listed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Device mic (", substring = true) and hasText("@ 48000Hz", substring = true))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("System default @ 16000Hz"))

        rule.onNodeWithText("Probe All Routes").performClick()
        // Routes go in list order: system default (silent), then the system mic (the tone).
        runUntil("the second route's result") { shown("Signal detected") }
        // "Silent" is the system default's reading, because only MIC hears the tone.
        rule.onNodeWithText("Silent").assertExists()
        rule.onNodeWithText("Stop").performClick()
        // After Stop, the probe button must be usable again.
        rule.onNodeWithText("Probe All Routes").assertIsEnabled()

        // Refreshing the routes drops both readings.
        rule.onNodeWithContentDescription("Refresh mic routes").performClick()
        rule.onNodeWithText("Silent").assertDoesNotExist()
        rule.onNodeWithText("Signal detected").assertDoesNotExist()
    }

    @Test
    fun probesAUsbMicrophoneDirectly() {
        // One audio-class interface with no endpoints, inside a single configuration.
        val streaming = UsbInterface(0, 0, "mic", UsbConstants.USB_CLASS_AUDIO, 2, 0).apply { setEndpoints(arrayOf()) }
        val configuration = UsbConfiguration(1, "audio", 0, 50).apply { setInterfaces(arrayOf(streaming)) }
        // Vendor 0x1234 and product 0x5678 appear in hex after the product name, as "Webcam Mic
        // (1234:5678)".
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Acme", "Webcam Mic", "1.0",
            arrayOf(configuration), "serial", false, true, false, false, false
        ).build(IUsbSerialReader.Default())
        val usbManager = rule.activity.getSystemService(UsbManager::class.java)!!
        // The device is added without permission, so the screen first offers "Allow & Test USB
        // Mic".
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
        showScreen()
        rule.onNodeWithText("Webcam Mic (1234:5678)").assertExists()

        usbManager.grantPermission(device) // as the system's USB dialog does when the user allows it
        rule.onNodeWithText("Allow & Test USB Mic").performClick()
        // The probe's result appears only while runUntil keeps the looper and clock moving.
        runUntil("the USB probe's result") { shown("USB signal detected") }
        // The list is read again after the probe, so the button now knows the permission.
        rule.onNodeWithText("Test Direct USB Mic").assertExists()
    }
}
