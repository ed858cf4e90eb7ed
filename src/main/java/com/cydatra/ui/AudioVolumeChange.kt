/*
 * Handles a volume change by storing the new value in Compose state first, then passing it to the
 * room manager when one exists.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

import com.cydatra.services.MulticastRoomManager

internal class AudioVolumeChange(
    private val multicastRoomManager: MulticastRoomManager?,
    private val audioOutputVolume: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(newValue: Float) {
        audioOutputVolume.value = newValue
        multicastRoomManager?.setOutputVolume(newValue)
    }
}
