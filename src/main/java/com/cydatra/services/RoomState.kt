/*
 * Holds a room's mode, its leader id, which may be null, and the list of allowed talkers.
 */
package com.cydatra.services

data class RoomState(
    val mode: String,
    val leaderId: Int?,
    val allowedTalkers: List<String>
)
