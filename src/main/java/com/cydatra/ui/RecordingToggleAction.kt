/*
 * Click handler that passes the recording manager, context and both recording states to
 * toggleRecording, leaving start and stop behaviour to that shared function.
 */
package com.cydatra.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cydatra.domain.recording.RecordingManager

internal class RecordingToggleAction(
    private val recordingManager: RecordingManager,
    private val context: Context,
    private val isRecording: MutableState<Boolean>,
    private val recordingDuration: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleRecording(recordingManager, context, isRecording, recordingDuration)
    }
}
