/*
 * Passes the current room name to onCreateRoom, ignoring blank names.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

private class CreateRoomDialogSubmit(
    private val onCreateRoom: (String) -> Unit,
    private val roomName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Empty or whitespace-only names such as "  " are dropped without any callback.
        if (roomName.value.isNotBlank()) {
            onCreateRoom(roomName.value)
        }
    }
}
