/*
 * Toggles the microphone using mic and admin-mute values fixed when the instance is built, and
 * does nothing while admin-muted. Without a room manager it drives WebRTC local audio directly.
 * With one, the manager holds the mic state and WebRTC local audio is kept off. Unmuting without
 * transmit permission in prayer circle mode also requests permission to transmit.
 */
package com.cydatra.ui

import androidx.compose.runtime.State

import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.services.MulticastRoomManager
import com.cydatra.services.RoomMode
import com.cydatra.services.RoomState

internal class MicToggleAction(
    private val isAdminMuted: Boolean,
    private val micEnabled: Boolean,
    private val multicastRoomManager: MulticastRoomManager?,
    private val webRTCManager: WebRTCManager,
    private val roomId: String,
    private val multicastRoomState: State<RoomState?>,
) : () -> Unit {
    override fun invoke() {
        if (!isAdminMuted) {
            // Because this uses the constructor value, a stale instance would keep flipping the
            // same old state.
            val newState = !micEnabled
            if (multicastRoomManager == null) {
                webRTCManager.setLocalAudioEnabled(newState)
            } else {
                multicastRoomManager.setUserMicEnabled(newState)
                webRTCManager.setLocalAudioEnabled(false)
            }

            // Auto-request transmit on unmute only in prayer circle mode.
            if (newState && multicastRoomManager != null && !multicastRoomManager.canCurrentUserTransmit()) {
                val state = multicastRoomState.value
                if (state?.mode == RoomMode.PRAYER_CIRCLE.value) {
                    multicastRoomManager.requestTransmit(roomId)
                }
            }
        }
    }
}
