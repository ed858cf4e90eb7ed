/*
 * A callback bound to one room id that passes each user id to revokeTransmit for that room.
 */
package com.cydatra.ui

import com.cydatra.services.MulticastRoomManager

internal class TransmitRevoker(
    private val multicastRoomManager: MulticastRoomManager,
    private val roomId: String
) : (Int) -> Unit {

    override fun invoke(userId: Int) {
        multicastRoomManager.revokeTransmit(roomId, userId)
    }
}
