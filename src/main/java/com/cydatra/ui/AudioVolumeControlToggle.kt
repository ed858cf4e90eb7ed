/*
 * Flips the shared flag that shows or hides the audio volume control on each call.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class AudioVolumeControlToggle(
    private val showAudioVolumeControl: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAudioVolumeControl.value = !showAudioVolumeControl.value
    }
}
