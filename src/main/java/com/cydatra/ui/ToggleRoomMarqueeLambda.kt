/*
 * Zero-argument callback that forwards its captured room, settings, scope, socket and app values
 * to toggleRoomMarqueeEnabled.
 */
package com.cydatra.ui

import androidx.compose.runtime.State

import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.socket.SocketManager

import kotlinx.coroutines.CoroutineScope

private class ToggleRoomMarqueeLambda(
    private val canManageRoom: Boolean,
    private val roomSettings: RoomSettings,
    private val scope: CoroutineScope,
    private val currentRoomState: State<Room?>,
    private val socketManager: SocketManager?,
    private val app: CydaTraApp,
) : () -> Unit {
    /**
     * The State object itself is passed rather than its value, so the helper can read the current
     * room when it runs.
     */
    override fun invoke() =
        toggleRoomMarqueeEnabled(
            canManageRoom = canManageRoom,
            roomSettings = roomSettings,
            scope = scope,
            currentRoom = currentRoomState,
            socketManager = socketManager,
            app = app,
        )
}
