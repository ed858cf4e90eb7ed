/*
 * Gson-mapped media playback settings for a room: the source, a playlist of tracks, the current
 * playback position and state, and a nested duration setting.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a bare constructor call gives a disabled, paused, single-mode
 * setting at track index 0 and position 0.0 with an empty playlist.
 */
data class RoomMediaSetting(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("sourceType") val sourceType: String = "direct",
    @SerializedName("title") val title: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("youtubeUrl") val youtubeUrl: String = "",
    @SerializedName("selectedTrackId") val selectedTrackId: Int? = null,
    @SerializedName("playbackMode") val playbackMode: String = "single",
    @SerializedName("playbackState") val playbackState: String = "paused",
    @SerializedName("activeTrackIndex") val activeTrackIndex: Int = 0,
    @SerializedName("playbackPositionSeconds") val playbackPositionSeconds: Double = 0.0,
    @SerializedName("playbackVersion") val playbackVersion: Int = 0,
    @SerializedName("playbackStartedAt") val playbackStartedAt: String? = null,
    @SerializedName("playlist") val playlist: List<RoomMediaTrack> = emptyList(),
    @SerializedName("duration") val duration: RoomDurationSetting = RoomDurationSetting()
)
