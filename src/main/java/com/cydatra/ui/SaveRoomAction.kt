package com.cydatra.ui

import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import com.cydatra.data.models.RoomManagementResponse
import com.cydatra.data.models.RoomMediaTrack
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback that hands all captured form state to saveRoom.
 * roomId and authToken are fixed when this object is built. The rest are passed as MutableState
 * holders, so the callee reads whatever they hold at the moment it runs.
 */
internal class SaveRoomAction(
    private val scope: CoroutineScope,
    private val maxParticipants: MutableState<String>,
    private val roomId: String,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val app: CydaTraApp,
    private val displayName: MutableState<String>,
    private val roomType: MutableState<String>,
    private val description: MutableState<String>,
    private val joinPolicy: MutableState<String>,
    private val musicEnabled: MutableState<Boolean>,
    private val musicSourceType: MutableState<String>,
    private val musicTitle: MutableState<String>,
    private val musicUrl: MutableState<String>,
    private val musicYoutubeUrl: MutableState<String>,
    private val musicSelectedTrackId: MutableState<Int?>,
    private val musicPlaybackMode: MutableState<String>,
    private val musicPlaybackStartedAt: MutableState<String>,
    private val musicPlaylist: MutableState<List<RoomMediaTrack>>,
    private val musicDurationMode: MutableState<String>,
    private val musicDurationValue: MutableState<String>,
    private val musicDurationUnit: MutableState<String>,
    private val messageEnabled: MutableState<Boolean>,
    private val messageUrl: MutableState<String>,
    private val messageText: MutableState<String>,
    private val messageScroll: MutableState<Boolean>,
    private val messageDurationMode: MutableState<String>,
    private val messageDurationValue: MutableState<String>,
    private val messageDurationUnit: MutableState<String>,
    private val sceneEnabled: MutableState<Boolean>,
    private val sceneVisualMode: MutableState<String>,
    private val sceneImageUrl: MutableState<String>,
    private val sceneFit: MutableState<String>,
    private val sceneVideoOpacity: MutableState<String>,
    private val authToken: String,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<RoomManagementResponse?>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, and many share the type MutableState<String>. Swapping two
        // still compiles but sends one field's value in place of another. Keep this order matching
        // the callee's parameter list.
        saveRoom(
            scope, maxParticipants, roomId, saving, error, app, displayName, roomType,
            description, joinPolicy, musicEnabled, musicSourceType, musicTitle, musicUrl,
            musicYoutubeUrl, musicSelectedTrackId, musicPlaybackMode, musicPlaybackStartedAt,
            musicPlaylist, musicDurationMode, musicDurationValue, musicDurationUnit, messageEnabled,
            messageUrl, messageText, messageScroll, messageDurationMode, messageDurationValue,
            messageDurationUnit, sceneEnabled, sceneVisualMode, sceneImageUrl, sceneFit,
            sceneVideoOpacity, authToken, loading, data
        )
    }
}
