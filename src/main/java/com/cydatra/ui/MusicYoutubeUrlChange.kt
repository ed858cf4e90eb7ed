/*
 * Callback for a typed YouTube URL. It writes the same cut value into both URL states, drops the
 * track selection, and resets or clears the playback start depending on whether music is enabled.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class MusicYoutubeUrlChange(
    private val musicYoutubeUrl: MutableState<String>,
    private val musicUrl: MutableState<String>,
    private val musicSelectedTrackId: MutableState<Int?>,
    private val musicEnabled: MutableState<Boolean>,
    private val musicPlaybackStartedAt: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Cut to 1000 characters, the same limit MusicUrlChange applies, so both URL states hold
        // identical text.
        val normalizedYoutubeUrl = value.take(1000)
        musicYoutubeUrl.value = normalizedYoutubeUrl
        musicUrl.value = normalizedYoutubeUrl
        // Dropped so that no playlist track stays selected for a URL entered directly.
        musicSelectedTrackId.value = null
        // Playback start time as an ISO-8601 UTC timestamp
        musicPlaybackStartedAt.value = if (musicEnabled.value) {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.format(Date())
        } else null
    }
}
