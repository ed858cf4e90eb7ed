/*
 * Shows the room management sheet for this room and token, with a close action built from
 * showRoomManagement.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.VideoCallRoomManagementContent(
    roomId: String,
    authToken: String,
    showRoomManagement: MutableState<Boolean>
) {
    // The close action is remembered and rebuilt only when the showRoomManagement state object
    // changes.
    RoomManagementSheet(
        roomId,
        authToken,
        remember(showRoomManagement) { HidePanelAction(showRoomManagement) }
    )
}
