/*
 * Callback that stores a new playlist and, for the "youtube" source, points both URL states and
 * the selected track at the first entry. Like the other music change callbacks here, it then
 * resets the playback start to now when music is enabled, or clears it to null.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import com.cydatra.data.models.RoomMediaTrack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class MusicPlaylistChange(
    private val musicPlaylist: MutableState<List<RoomMediaTrack>>,
    private val musicSourceType: MutableState<String>,
    private val musicYoutubeUrl: MutableState<String>,
    private val musicUrl: MutableState<String>,
    private val musicSelectedTrackId: MutableState<Int?>,
    private val musicPlaybackMode: MutableState<String>,
    private val musicEnabled: MutableState<Boolean>,
    private val musicPlaybackStartedAt: MutableState<String?>,
) : (List<RoomMediaTrack>) -> Unit {
    override fun invoke(playlist: List<RoomMediaTrack>) {
        musicPlaylist.value = playlist
        if (musicSourceType.value == "youtube") {
            // A missing first entry or null url gives an empty string, so an empty playlist leaves
            // the URLs and the selection unchanged.
            val first = playlist.firstOrNull()?.url.orEmpty()
            if (first.isNotBlank()) {
                musicYoutubeUrl.value = first
                musicUrl.value = first
                musicSelectedTrackId.value = playlist.firstOrNull()?.id
            }
            // Zero or one track forces "single" mode; longer lists keep the current mode, and
            // other source types never change it here.
            if (playlist.size <= 1) musicPlaybackMode.value = "single"
        }
        // Playback start time as an ISO-8601 UTC timestamp
        musicPlaybackStartedAt.value = if (musicEnabled.value) {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.format(Date())
        } else null
    }
}
