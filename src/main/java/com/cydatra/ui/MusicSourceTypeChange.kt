/*
 * Callback for a new music source type. It also resets the playback start to now when music is
 * enabled, or clears it to null when music is off.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class MusicSourceTypeChange(
    private val musicSourceType: MutableState<String>,
    private val musicEnabled: MutableState<Boolean>,
    private val musicPlaybackStartedAt: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stored unchecked; the URL and playlist callbacks compare it to "youtube" exactly.
        musicSourceType.value = value
        // Playback start time as an ISO-8601 UTC timestamp
        musicPlaybackStartedAt.value = if (musicEnabled.value) {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.format(Date())
        } else null
    }
}
