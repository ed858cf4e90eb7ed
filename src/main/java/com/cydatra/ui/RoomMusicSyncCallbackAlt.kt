/*
 * Fixes room settings, scope, room state, socket manager and app at construction, then passes them
 * with each RoomMediaSetting to videoCallScreenSyncRoomMusicPlayback. Here the room state and
 * socket manager are non-null, and the class is private to this file.
 */
package com.cydatra.ui

import androidx.compose.runtime.State

import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomMediaSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.socket.SocketManager

import kotlinx.coroutines.CoroutineScope

private class RoomMusicSyncCallbackAlt(private val roomSettings: RoomSettings?, private val scope: CoroutineScope, private val currentRoom: State<Room>, private val socketManager: SocketManager, private val app: CydaTraApp) : (RoomMediaSetting) -> Unit {
    override fun invoke(setting: RoomMediaSetting) = videoCallScreenSyncRoomMusicPlayback(roomSettings, scope, currentRoom, socketManager, app, setting)
}
