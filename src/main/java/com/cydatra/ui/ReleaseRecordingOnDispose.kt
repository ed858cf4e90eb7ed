/*
 * Calls release on the recording manager when the enclosing disposable effect is disposed.
 */
package com.cydatra.ui

import androidx.compose.runtime.DisposableEffectResult
import com.cydatra.domain.recording.RecordingManager

class ReleaseRecordingOnDispose(
    private val recordingManager: RecordingManager
) : DisposableEffectResult {
    override fun dispose() {
        recordingManager.release()
    }

}
