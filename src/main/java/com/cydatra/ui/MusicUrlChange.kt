/*
 * Callback that stores a URL cut to 1000 characters.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class MusicUrlChange(
    private val musicUrl: MutableState<String>,
    private val musicSourceType: MutableState<String>,
    private val musicYoutubeUrl: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        musicUrl.value = value.take(1000)
        // Copies the cut URL, not the raw input, into the YouTube URL, and only for the "youtube"
        // source.
        if (musicSourceType.value == "youtube") {
            musicYoutubeUrl.value = musicUrl.value
        }
    }
}
