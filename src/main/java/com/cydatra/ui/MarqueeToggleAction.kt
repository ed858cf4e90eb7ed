/*
 * No-argument click handler that hands its captured permission flag, settings, scope, current room
 * state, socket manager and app to toggleRoomMarqueeEnabled on every call.
 */
package com.cydatra.ui

import androidx.compose.runtime.State
import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.socket.SocketManager
import kotlinx.coroutines.CoroutineScope

internal class MarqueeToggleAction(
    private val canManageRoom: Boolean,
    private val roomSettings: RoomSettings,
    private val scope: CoroutineScope,
    private val currentRoom: State<Room?>,
    private val socketManager: SocketManager,
    private val app: CydaTraApp,
) : () -> Unit {
    override fun invoke() {
        // Any handling of a false canManageRoom or a null current room happens in the shared
        // toggle function, not here.
        toggleRoomMarqueeEnabled(
            canManageRoom = canManageRoom,
            roomSettings = roomSettings,
            scope = scope,
            currentRoom = currentRoom,
            socketManager = socketManager,
            app = app,
        )
    }
}
