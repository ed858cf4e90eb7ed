/*
 * Builds the room-controls panel of a video call: a scrollable, focusable column with a header
 * holding the connection status and a close button, then either multicast controls and debug info
 * or a short hint. The parent hands in the focus requester, scroll state and coroutine scope, so
 * it can move focus here and own the scrolling. Call and room values arrive as State objects and
 * are read during composition, so the panels recompose when they change.
 */
package com.cydatra.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.cydatra.services.MulticastInfo
import com.cydatra.services.MulticastRoomManager
import com.cydatra.services.RoomState
import com.cydatra.services.TxRequest
import com.cydatra.ui.components.tvFocusRing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.VideoCallControlsContent(
    controlsFocusRequester: FocusRequester,
    controlsScrollState: ScrollState,
    controlsScrollScope: CoroutineScope,
    multicastRoomManager: MulticastRoomManager?,
    roomId: String,
    canManageRoom: Boolean,
    canTransmit: Boolean,
    showChoirControls: MutableState<Boolean>,
    connectionState: Boolean,
    multicastRoomState: State<RoomState>,
    multicastTransmitEnabled: State<Boolean>,
    activeSources: State<Int>,
    pendingTxRequests: State<List<TxRequest>>,
    multicastInfo: State<MulticastInfo?>,
    receivedPackets: State<Int>
) {
    // Holds whether the column node itself has focus. A focused child control leaves this false.
    var columnFocused by remember { mutableStateOf(false) }
    // The focus requester comes before focusable, so requesting focus lands on this column.
    // Padding sits inside verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize()
            .focusRequester(controlsFocusRequester).onFocusChanged { columnFocused = it.isFocused }.onPreviewKeyEvent { keyEvent: KeyEvent ->
                // D-pad down scrolls the controls while the column itself holds focus and there is
                // more to scroll; otherwise the key moves focus down to the next control.
                if (keyEvent.key != Key.DirectionDown || keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Preview key events reach this column before a focused child, so this check
                // leaves D-pad down to the children. Example with a scroll range of 250 pixels:
                // presses one to three move the content to 100, 200 and 250. The fourth press
                // finds no forward scroll left and moves focus instead.
                if (!columnFocused || !controlsScrollState.canScrollForward) return@onPreviewKeyEvent false
                // scrollBy is a suspend call, so it runs in the caller's scope. Each key-down
                // press moves the content 100 pixels, up to the end of the scroll range.
                controlsScrollScope.launch { controlsScrollState.scrollBy(100f) }
                // Returning true consumes the key-down, so focus does not jump to the next
                // control while the column scrolls. Key-up and all other keys still fall through.
                true
            }.focusable()
            .verticalScroll(state = controlsScrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header row: title and status on the left, close button pushed to the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Room Controls",
                    style = MaterialTheme.typography.titleMedium
                )
                // A connectionState of false shows "Reconnecting", never a disconnected state.
                Text(
                    text = if (connectionState) "Connected" else "Reconnecting",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The click handler is remembered and keyed on showChoirControls, so a new one is
            // built only when that state object changes.
            IconButton(
                modifier = Modifier.tvFocusRing(
                    shape = CircleShape
                ),
                onClick = remember(showChoirControls) { HidePanelAction(showChoirControls) }
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close room controls"
                )
            }
        }
        // A null manager means the call has no multicast room, so only the hint text is shown.
        if (multicastRoomManager != null) {
            // Arguments are positional, so their order must match the panel's parameters. Each
            // action object gets the same manager and roomId, so every request it makes targets
            // this room.
            MulticastControlsPanel(
                roomId,
                multicastRoomState.value,
                canManageRoom,
                canTransmit,
                multicastTransmitEnabled.value,
                activeSources.value,
                pendingTxRequests.value,
                RoomModeSetter(multicastRoomManager, roomId),
                TransmitRequester(multicastRoomManager, roomId),
                TransmitGranter(multicastRoomManager, roomId),
                TransmitRevoker(
                    multicastRoomManager,
                    roomId
                )
            )
            // Shows the same state snapshot as the controls panel, plus the manager's current user
            // id and the received packet count.
            MulticastDebugPanel(
                multicastInfo.value,
                multicastRoomManager.currentUserId,
                multicastRoomState.value,
                canTransmit,
                multicastTransmitEnabled.value,
                activeSources.value,
                receivedPackets.value
            )
        } else {
            Text(
                text = "Standard WebRTC call controls are available from the bottom bar.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
