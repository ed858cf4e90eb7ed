/*
 * Checks RecordingManager's guards on start and stop, and its listing of the recordings folder.
 */
package com.cydatra.domain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.cydatra.domain.recording.RecordingManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun startsOnceStopsOnceAndListsOnlyRecordings() {
        val manager = RecordingManager(context)
        val file = manager.startRecording()!!
        assertEquals("Recordings", file.parentFile!!.name)
        assertTrue(file.name.endsWith(".m4a") && manager.isRecording())
        // While a recording runs, another start returns null; after the stop, another stop also
        // returns null and the duration reads zero.
        assertNull(manager.startRecording())
        assertEquals(file, manager.stopRecording())
        assertFalse(manager.isRecording())
        assertNull(manager.stopRecording())
        assertEquals("00:00:00", manager.getFormattedDuration())

        // These files are written straight into the folder. Only the .mp4 and .m4a files are
        // listed, newest modification time first, so b.m4a at 2000 ms comes before a.mp4 at 1000
        // ms and notes.txt is left out.
        val older = File(file.parentFile, "a.mp4").apply { writeText("x"); setLastModified(1_000) }
        val newer = File(file.parentFile, "b.m4a").apply { writeText("x"); setLastModified(2_000) }
        File(file.parentFile, "notes.txt").writeText("x")
        assertEquals(listOf(newer, older), manager.getRecordings())
    }
}
