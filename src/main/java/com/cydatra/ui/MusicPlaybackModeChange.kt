/*
 * Callback for a new playback mode. When music is enabled it also resets the start time to now, so
 * the stored start matches the moment of the change; otherwise the start is cleared.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class MusicPlaybackModeChange(
    private val musicPlaybackMode: MutableState<String>,
    private val musicEnabled: MutableState<Boolean>,
    private val musicPlaybackStartedAt: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        musicPlaybackMode.value = value
        // Playback start time as an ISO-8601 UTC timestamp
        musicPlaybackStartedAt.value = if (musicEnabled.value) {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.format(Date())
        } else null
    }
}
