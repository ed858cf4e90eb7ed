/*
 * Room policies, each carrying the string exchanged with the server.
 */
package com.cydatra.services

/**
 * Room mode policies
 */
enum class RoomMode(val value: String) {
    /**
     * Also the default when room state lacks a mode.
     */
    LEADER_LED("leader-led"),
    PRAYER_CIRCLE("prayer-circle"),
    OPEN_MIC("open-mic")
}
