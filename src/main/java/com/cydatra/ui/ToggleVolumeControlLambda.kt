/*
 * Click handler that flips the shared audio-volume-control visibility flag on each call.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class ToggleVolumeControlLambda(
    private val showAudioVolumeControlState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAudioVolumeControlState.value =
            !showAudioVolumeControlState.value
    }
}
