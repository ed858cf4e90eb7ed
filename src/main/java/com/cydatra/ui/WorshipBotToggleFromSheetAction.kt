/*
 * Sheet variant of the worship bot handler that calls toggleWorshipBotEnabled with the same six
 * captured values.
 */
package com.cydatra.ui

import androidx.compose.runtime.State
import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.socket.SocketManager
import kotlinx.coroutines.CoroutineScope

internal class WorshipBotToggleFromSheetAction(
    private val canManageRoom: Boolean,
    private val roomSettings: RoomSettings,
    private val scope: CoroutineScope,
    private val currentRoom: State<Room?>,
    private val socketManager: SocketManager,
    private val app: CydaTraApp,
) : () -> Unit {
    override fun invoke() {
        // Both entry points run the same toggle, so any permission check or null-room handling
        // lives only in that shared function and stays consistent between them.
        toggleWorshipBotEnabled(
            canManageRoom = canManageRoom,
            roomSettings = roomSettings,
            scope = scope,
            currentRoom = currentRoom,
            socketManager = socketManager,
            app = app,
        )
    }
}
