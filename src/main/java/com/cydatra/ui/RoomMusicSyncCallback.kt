/*
 * Wraps videoCallScreenSyncRoomMusicPlayback as a (RoomMediaSetting) -> Unit callback. Room
 * settings, scope, room state, socket manager and app are fixed at construction. Each call
 * forwards them with the incoming setting. This form accepts a nullable room and socket manager.
 */
package com.cydatra.ui

import androidx.compose.runtime.State

import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomMediaSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.socket.SocketManager

import kotlinx.coroutines.CoroutineScope

internal class RoomMusicSyncCallback(private val roomSettings: RoomSettings?, private val scope: CoroutineScope, private val currentRoom: State<Room?>, private val socketManager: SocketManager?, private val app: CydaTraApp) : (RoomMediaSetting) -> Unit {
    override fun invoke(setting: RoomMediaSetting) = videoCallScreenSyncRoomMusicPlayback(roomSettings, scope, currentRoom, socketManager, app, setting)
}
