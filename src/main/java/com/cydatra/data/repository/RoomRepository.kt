/*
 * Wraps the room management endpoints. It adds the Bearer prefix to the caller's bare token and
 * unwraps each reply with bodyOrThrow, so a failure surfaces as an exception carrying the server's
 * message. updateRoomSettings turns the flat form values into a complete RoomSettings tree and
 * sends it through updateRoom, so the whole settings object goes out rather than only the changed
 * fields.
 */
package com.cydatra.data.repository

import com.cydatra.data.api.ApiService
import com.cydatra.data.api.bodyOrThrow
import com.cydatra.data.models.RoomDurationSetting
import com.cydatra.data.models.RoomManagementResponse
import com.cydatra.data.models.RoomMediaSetting
import com.cydatra.data.models.RoomMediaTrack
import com.cydatra.data.models.RoomMessageSetting
import com.cydatra.data.models.RoomSceneSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.models.UpdateRoomMemberRequest
import com.cydatra.data.models.UpdateRoomRequest

/** Room management over REST; each call returns the room's management data as the server holds it. */
class RoomRepository(private val api: ApiService) {
    suspend fun getRoomManagement(accessToken: String, roomId: String): RoomManagementResponse =
        api.getRoomManagement("Bearer $accessToken", roomId).bodyOrThrow()

    suspend fun updateRoom(accessToken: String, roomId: String, request: UpdateRoomRequest): RoomManagementResponse =
        api.updateRoom("Bearer $accessToken", roomId, request).bodyOrThrow()

    suspend fun updateMember(
        accessToken: String,
        roomId: String,
        userId: Int,
        request: UpdateRoomMemberRequest
    ): RoomManagementResponse = api.updateRoomMember("Bearer $accessToken", roomId, userId, request).bodyOrThrow()

    /** Sends the room management form: the room's fields and its whole settings, built from the form. */
    suspend fun updateRoomSettings(
        accessToken: String,
        roomId: String,
        displayName: String,
        roomType: String,
        joinPolicy: String,
        maxParticipants: Int?,
        description: String,
        musicEnabled: Boolean,
        musicSourceType: String,
        musicTitle: String,
        musicExternalUrl: String?,
        musicSelectedTrackId: Int?,
        musicPlaybackMode: String,
        musicPlaybackStartedAt: String?,
        musicPlaylist: List<RoomMediaTrack>?,
        musicDurationMode: String,
        musicDurationValue: String,
        musicDurationUnit: String,
        bulletinEnabled: Boolean,
        bulletinExternalUrl: String?,
        bulletinText: String?,
        bulletinScrollEnabled: Boolean,
        bulletinDurationMode: String,
        bulletinDurationValue: String,
        bulletinDurationUnit: String,
        sceneEnabled: Boolean,
        sceneVisualMode: String,
        sceneImageUrl: String?,
        sceneFit: String,
        sceneVideoOpacity: Double?
    ): RoomManagementResponse {
        // Null optional strings (URLs, bulletin text, scene image) are sent as empty strings, so
        // each of these fields is always present in the JSON.
        val settings = RoomSettings(
            backgroundMusic = RoomMediaSetting(
                enabled = musicEnabled,
                sourceType = musicSourceType,
                title = musicTitle,
                url = musicExternalUrl.orEmpty(),
                youtubeUrl = if (musicSourceType == "youtube") musicExternalUrl.orEmpty() else "",
                selectedTrackId = musicSelectedTrackId,
                playbackMode = musicPlaybackMode,
                playbackStartedAt = musicPlaybackStartedAt,
                playlist = musicPlaylist.orEmpty(),
                duration = RoomDurationSetting(musicDurationMode, musicDurationValue.toIntOrNull(), musicDurationUnit)
            ),
            messageVideo = RoomMessageSetting(
                enabled = bulletinEnabled,
                url = bulletinExternalUrl.orEmpty(),
                message = bulletinText.orEmpty(),
                scroll = bulletinScrollEnabled,
                duration = RoomDurationSetting(bulletinDurationMode, bulletinDurationValue.toIntOrNull(), bulletinDurationUnit)
            ),
            roomScene = RoomSceneSetting(
                enabled = sceneEnabled,
                visualMode = sceneVisualMode,
                imageUrl = sceneImageUrl.orEmpty(),
                fit = sceneFit,
                videoOpacity = sceneVideoOpacity?.toFloat() ?: RoomSceneSetting().videoOpacity
            )
        )
        // UpdateRoomRequest takes its fields by position in the order name, type, description,
        // policy, limit, settings. That order differs from this method's parameters, and swapping
        // two of the strings here would still compile.
        return updateRoom(
            accessToken,
            roomId,
            UpdateRoomRequest(displayName, roomType, description, joinPolicy, maxParticipants, settings)
        )
    }
}
