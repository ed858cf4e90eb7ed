/*
 * Click handler that flips the mic state captured at construction. When a multicast room manager
 * is present, it gets the new value and WebRTC local audio is forced off; otherwise WebRTC local
 * audio takes the new value directly.
 */
package com.cydatra.ui

import androidx.compose.runtime.State

import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.services.MulticastRoomManager
import com.cydatra.services.RoomMode
import com.cydatra.services.RoomState

private class MicToggleLambda(
    private val isAdminMuted: Boolean,
    private val micEnabled: Boolean,
    private val multicastRoomManager: MulticastRoomManager?,
    private val webRTCManager: WebRTCManager,
    private val roomId: String,
    private val multicastRoomState: State<RoomState?>,
) : () -> Unit {
    override fun invoke() {
        if (isAdminMuted) return
        val next = !micEnabled
        if (multicastRoomManager != null) {
            multicastRoomManager.setUserMicEnabled(next)
            webRTCManager.setLocalAudioEnabled(false)
        } else {
            webRTCManager.setLocalAudioEnabled(next)
        }
        // A transmit request for roomId is sent only when the mic is being turned on in a
        // prayer-circle room that does not yet allow this user to transmit.
        if (next && multicastRoomManager != null && !multicastRoomManager.canCurrentUserTransmit()) {
            val mode = multicastRoomState.value?.mode
            if (mode == RoomMode.PRAYER_CIRCLE.value) {
                multicastRoomManager.requestTransmit(roomId)
            }
        }
    }
}
