/*
 * Renders the in-call control bar as one full-width row of five evenly spaced 56dp controls: mic
 * toggle, video toggle, audio output control, minimize and leave. Plain Boolean parameters are
 * snapshots fixed at construction. Values read through `.value` during composition make the row
 * redraw when they change. The MutableState holders themselves are passed into the click action
 * objects.
 */
package com.cydatra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.services.AudioOutputRoute
import com.cydatra.services.MulticastRoomManager
import com.cydatra.services.RoomState
import com.cydatra.ui.components.tvFocusRing

/**
 * micEnabled and isAdminMuted are plain Booleans, so a change only shows once the caller builds a
 * new instance; the State and MutableState parameters are read live during composition.
 */
internal class BottomBarRowContent(
    private val micEnabled: Boolean,
    private val showAudioVolumeControl: MutableState<Boolean>,
    private val isCallMinimized: MutableState<Boolean>,
    private val onLeaveRoom: () -> Unit,
    private val isAdminMuted: Boolean,
    private val multicastRoomManager: MulticastRoomManager?,
    private val webRtcManager: WebRTCManager,
    private val roomId: String?,
    private val multicastRoomState: State<RoomState>,
    private val localVideoEnabled: State<Boolean>,
    private val audioOutputRoute: MutableState<AudioOutputRoute>,
    private val audioOutputVolume: MutableState<Float>
) {
    /**
     * Declared on RowScope, so it can only be called inside a parent Row's content; it nests its
     * own Row that fills the available width.
     */
    @Composable
    fun RowScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The background depends only on micEnabled: primary when on, error when off.
            // isAdminMuted reaches only the action and icon. A null roomId reaches the action as
            // an empty string via orEmpty, and the room state goes in as its State holder, not its
            // current value.
            IconButton(
                onClick = MicToggleAction(isAdminMuted, micEnabled, multicastRoomManager, webRtcManager, roomId.orEmpty(), multicastRoomState),
                modifier = Modifier
                    .size(56.dp)
                    .tvFocusRing(CircleShape, Color.White)
                    .background(if (micEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, CircleShape)
            ) { MicToggleIcon(micEnabled, isAdminMuted) }
            // The colour is read through videoEnabledState(), while the icon receives the
            // localVideoEnabled holder itself.
            IconButton(
                onClick = ToggleVideoAction(webRtcManager),
                modifier = Modifier
                    .size(56.dp)
                    .tvFocusRing(CircleShape, Color.White)
                    .background(if (videoEnabledState()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, CircleShape)
            ) { VideoToggleIcon(localVideoEnabled) }
            // Route, volume and visibility are passed as current values. The toggle action is
            // remembered, keyed on the showAudioVolumeControl holder, so it keeps the same
            // instance across recompositions. The route and volume actions are built anew on each
            // pass.
            RoomAudioOutputControl(
                selectedRoute = audioOutputRoute.value,
                volume = audioOutputVolume.value,
                volumeVisible = showAudioVolumeControl.value,
                onToggleVolume = remember(showAudioVolumeControl) { AudioVolumeControlToggle(showAudioVolumeControl) },
                onSelectRoute = CycleAudioOutputRouteAction(multicastRoomManager, audioOutputRoute),
                onVolumeChange = AudioVolumeChange(multicastRoomManager, audioOutputVolume),
                modifier = Modifier.height(56.dp)
            )
            // The minimize action is remembered, keyed on the isCallMinimized holder, and drawn on
            // the tertiary colour instead of the primary/error pair used by the toggles.
            IconButton(
                onClick = remember(isCallMinimized) { CallMinimizeAction(isCallMinimized) },
                modifier = Modifier
                    .size(56.dp)
                    .tvFocusRing(CircleShape, Color.White)
                    .background(MaterialTheme.colorScheme.tertiary, CircleShape)
            ) { MinimizeIconContent() }
            // The caller's onLeaveRoom lambda is used directly, with the error colour always.
            IconButton(
                onClick = onLeaveRoom,
                modifier = Modifier
                    .size(56.dp)
                    .tvFocusRing(CircleShape, Color.White)
                    .background(MaterialTheme.colorScheme.error, CircleShape)
            ) { LeaveIconContent() }
        }
    }

    /**
     * Reading `.value` here during composition subscribes the row, so a change to
     * localVideoEnabled recolours the video button.
     */
    private fun videoEnabledState(): Boolean = localVideoEnabled.value
}
