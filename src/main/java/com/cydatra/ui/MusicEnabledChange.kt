/*
 * Callback for switching music on or off. It stores the flag, stamps the playback start time when
 * enabled and clears it to null when disabled.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private class MusicEnabledChange(
    private val musicEnabled: MutableState<Boolean>,
    private val musicPlaybackStartedAt: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        musicEnabled.value = enabled
        // Playback start time as an ISO-8601 UTC timestamp
        musicPlaybackStartedAt.value = if (enabled) {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // Without the UTC zone, the literal 'Z' suffix would label local time as UTC.
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.format(Date())
        } else null
    }
}
