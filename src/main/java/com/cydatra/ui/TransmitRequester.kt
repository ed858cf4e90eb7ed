/*
 * A no-argument callback that calls requestTransmit for the room id fixed at construction.
 */
package com.cydatra.ui

import com.cydatra.services.MulticastRoomManager

internal class TransmitRequester(
    private val multicastRoomManager: MulticastRoomManager,
    private val roomId: String
) : () -> Unit {

    override fun invoke() {
        multicastRoomManager.requestTransmit(roomId)
    }
}
