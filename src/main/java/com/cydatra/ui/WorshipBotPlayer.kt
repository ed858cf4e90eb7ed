/*
 * Plays a room's music in a WebView and advances the room's playlist when a track ends. The track
 * URL and the number of seconds the room is into it go into the bundled page's query. When the
 * page reports an ending through the bridge, nextWorshipBotTrack builds the next setting for
 * onSync. That setting's new start time and version change the player's key, so the WebView is
 * rebuilt.
 */
package com.cydatra.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.cydatra.data.models.RoomMediaSetting

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The page that plays the worship bot's track (src/main/assets). */
private const val WORSHIP_BOT_PAGE = "file:///android_asset/worship_bot.html"

/** The track the room's music plays now: its URL, by source type. */
internal fun worshipBotTrackUrl(music: RoomMediaSetting): String = when (music.sourceType) {
    "youtube" -> music.youtubeUrl.ifBlank { music.url }
    "playlist" -> (music.playlist.firstOrNull { it.id != null && it.id == music.selectedTrackId }
        ?: music.playlist.getOrNull(music.activeTrackIndex))?.url.orEmpty()
    else -> music.url
}

/**
 * The music setting after the current track ended: the playlist's next track (wrapping around),
 * started now. Null when there is nothing to advance to (single mode, a direct URL, one track).
 */
internal fun nextWorshipBotTrack(music: RoomMediaSetting): RoomMediaSetting? {
    val playlist = music.playlist
    if (music.sourceType == "direct" || music.playbackMode == "single" || playlist.size < 2) return null
    // With three tracks and the last one playing, next is (2 + 1) % 3 = 0, so the playlist wraps.
    val current = playlist.indexOfFirst { it.id != null && it.id == music.selectedTrackId }
        .takeIf { it >= 0 } ?: music.activeTrackIndex
    val next = (current + 1) % playlist.size
    val track = playlist[next]
    // Only a youtube source copies the track into url and youtubeUrl; a playlist source keeps
    // both, since its URL comes from the playlist itself.
    return music.copy(
        activeTrackIndex = next,
        selectedTrackId = track.id,
        url = if (music.sourceType == "youtube") track.url else music.url,
        youtubeUrl = if (music.sourceType == "youtube") track.url else music.youtubeUrl,
        playbackPositionSeconds = 0.0,
        playbackStartedAt = utcTimestampNow(),
        playbackVersion = music.playbackVersion + 1
    )
}

/** Seconds into the track that the room is at now, from the settings' start time and position. */
private fun worshipBotOffsetSeconds(music: RoomMediaSetting): Long {
    val startedAt = music.playbackStartedAt?.let { stamp ->
        runCatching {
            // A stamp must match this pattern exactly, milliseconds included, or parsing fails and
            // only the stored position is used.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(stamp)
        }.getOrNull()
    } ?: return music.playbackPositionSeconds.toLong()
    // Adds the whole seconds elapsed since the start, and a start in the future counts as zero;
    // for example, position 30 with a start 12.8 s ago gives 42.
    return music.playbackPositionSeconds.toLong() + ((System.currentTimeMillis() - startedAt.time) / 1000).coerceAtLeast(0)
}

/**
 * Plays the room's current track in a WebView; when it ends, [onSync] gets the setting with the
 * playlist's next track. A change of track or start time in the room's settings loads it again.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun WorshipBotPlayer(music: RoomMediaSetting, onSync: (RoomMediaSetting) -> Unit, modifier: Modifier = Modifier) {
    val track = worshipBotTrackUrl(music)
    // A playlist whose selection and index find no track gives a blank URL, and the player then
    // draws nothing.
    if (track.isBlank()) return
    // The bridge lambda lives as long as its WebView, so it reads these holders to get the latest
    // setting and callback.
    val currentMusic by rememberUpdatedState(music)
    val currentOnSync by rememberUpdatedState(onSync)
    key(track, music.playbackStartedAt, music.playbackVersion) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    addJavascriptInterface(WorshipBotBridge { nextWorshipBotTrack(currentMusic)?.let(currentOnSync) }, "WorshipBot")
                    // Encoding keeps the track's own query characters inside src.
                    loadUrl("$WORSHIP_BOT_PAGE?src=${Uri.encode(track)}&start=${worshipBotOffsetSeconds(music)}")
                }
            },
            modifier = modifier,
            onRelease = { it.destroy() }
        )
    }
}
