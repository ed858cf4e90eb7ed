/*
 * Runs a route probe from AudioInputDiagnostics against a Robolectric microphone that fills every
 * read without writing to the buffer. It checks the status updates and that the audio mode set
 * before the probe is back afterwards.
 */
package com.cydatra.services

import android.content.Context
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import com.cydatra.runWithMainLooper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** What the microphone test screen's tests don't see of a route probe: its updates and the audio mode it restores. */
@RunWith(RobolectricTestRunner::class)
class AudioProbeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The source is set on ShadowAudioRecord itself rather than on one recorder, so it is cleared
     * after each test.
     */
    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    @Test
    fun aProbeReportsAsItGoesAndRestoresTheAudioMode() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = sizeInBytes
        })
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        audioManager.mode = AudioManager.MODE_RINGTONE
        val diagnostics = AudioInputDiagnostics(context)
        val updates = mutableListOf<String>()
        // The probe runs through runWithMainLooper so that its main-thread steps and its 500 ms
        // listening time can finish; updates arrive while it runs.
        val reading = runWithMainLooper { diagnostics.probeRoute(diagnostics.listRoutes().first(), durationMs = 500) { updates += it.status } }
        assertEquals("Silent", reading.status)
        assertEquals(listOf("Opening", "Listening"), updates.take(2))
        assertEquals("Silent", updates.last())
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.mode)
    }
}
