/*
 * A callback bound to one room id that forwards each chosen RoomMode to setRoomMode for that room.
 */
package com.cydatra.ui

import com.cydatra.services.MulticastRoomManager
import com.cydatra.services.RoomMode

internal class RoomModeSetter(
    private val multicastRoomManager: MulticastRoomManager,
    private val roomId: String
) : (RoomMode) -> Unit {

    override fun invoke(mode: RoomMode) {
        multicastRoomManager.setRoomMode(roomId, mode)
    }
}
