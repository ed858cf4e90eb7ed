/*
 * Volume callback that records the chosen level in Compose state first, then forwards it to the
 * room manager.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import com.cydatra.services.MulticastRoomManager

internal class AdjustOutputVolumeAction(
    private val multicastRoomManager: MulticastRoomManager?,
    private val state: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        writeAudioOutputVolume(state, volume)
        // With no manager, the new level is still kept in state.
        multicastRoomManager?.setOutputVolume(volume)
    }
}
