package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

import com.cydatra.data.socket.SocketManager

/**
 * Holds the state object, not its value, so clicks see later connections.
 */
internal class RefreshRoomsAction(
    private val socketManager: MutableState<SocketManager?>,
) : () -> Unit {
    override fun invoke() {
        // The socket may not be connected yet
        socketManager.value?.listRooms()
    }
}
