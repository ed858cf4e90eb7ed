/*
 * Asks the given SocketManager to list rooms every time it is invoked.
 */
package com.cydatra.ui.screens

import com.cydatra.data.socket.SocketManager

private class ListRoomsAction(
    private val manager: SocketManager,
) : () -> Unit {
    override fun invoke() {
        manager.listRooms()
    }
}
