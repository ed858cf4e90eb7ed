package com.cydatra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydatra.data.models.RoomMediaTrack
import com.cydatra.ui.components.tvFocusRing
import com.cydatra.ui.components.tvTextInputFocus

/** The scene's visual modes, sent to the server as written; "live-sync" is the default. */
internal val roomVisualModes = listOf("live-sync", "image", "video")

/** A labelled row of chips, one per option, the selected one marked. */
@Composable
internal fun RoomOptionChips(label: String, options: List<String>, selected: String, onSelected: (String) -> Unit) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(options.size) { index ->
                val option = options[index]
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelected(option) },
                    label = { Text(option) },
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(14.dp))
                )
            }
        }
    }
}

@Composable
internal fun RoomSceneSettingsCard(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    visualMode: String,
    onVisualModeChange: (String) -> Unit,
    imageUrl: String,
    onImageUrlChange: (String) -> Unit,
    fit: String,
    onFitChange: (String) -> Unit,
    videoOpacity: String,
    onVideoOpacityChange: (String) -> Unit
) {
    SettingsCard("Room Scene", enabled, onEnabledChange) {
        Text("Visual Mode", style = MaterialTheme.typography.labelLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = VisualModeChips(visualMode, onVisualModeChange))
        SettingsTextField("Scene Image URL", imageUrl, onImageUrlChange)
        RoomOptionChips("Image Fit", listOf("cover", "contain"), fit, onFitChange)
        SettingsTextField("Video Opacity", videoOpacity, VideoOpacityFilter(onVideoOpacityChange))
    }
}

@Composable
internal fun RoomMediaSettingsCard(
    title: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    sourceType: String,
    onSourceTypeChange: (String) -> Unit,
    trackTitle: String,
    onTrackTitleChange: (String) -> Unit,
    externalUrl: String,
    onExternalUrlChange: (String) -> Unit,
    youtubeUrl: String,
    onYoutubeUrlChange: (String) -> Unit,
    tracks: List<RoomMediaTrack>,
    onTracksChange: (List<RoomMediaTrack>) -> Unit,
    playbackMode: String,
    onPlaybackModeChange: (String) -> Unit,
    durationMode: String,
    onDurationModeChange: (String) -> Unit,
    durationValue: String,
    onDurationValueChange: (String) -> Unit,
    durationUnit: String,
    onDurationUnitChange: (String) -> Unit
) {
    SettingsCard(title, enabled, onEnabledChange) {
        RoomOptionChips("Source", listOf("direct", "youtube", "playlist"), sourceType, onSourceTypeChange)
        SettingsTextField("Music Title", trackTitle, onTrackTitleChange)
        if (sourceType == "youtube") {
            SettingsTextField("YouTube URL", youtubeUrl, onYoutubeUrlChange)
        } else {
            SettingsTextField("Music URL", externalUrl, onExternalUrlChange)
        }
        if (sourceType == "playlist") {
            tracks.forEach { track ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(track.title.ifBlank { track.url }, Modifier.weight(1f))
                    TextButton(onClick = { onTracksChange(tracks - track) }) { Text("Remove") }
                }
            }
            TextButton(
                onClick = { onTracksChange(tracks + RoomMediaTrack(title = trackTitle, url = externalUrl)) },
                enabled = externalUrl.isNotBlank()
            ) { Text("Add Track") }
        }
        RoomOptionChips("Playback", listOf("single", "loop", "shuffle"), playbackMode, onPlaybackModeChange)
        DurationSettings(durationMode, onDurationModeChange, durationValue, onDurationValueChange, durationUnit, onDurationUnitChange)
    }
}

@Composable
internal fun RoomMessageSettingsCard(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    externalUrl: String,
    onExternalUrlChange: (String) -> Unit,
    text: String,
    onTextChange: (String) -> Unit,
    scrollEnabled: Boolean,
    onScrollEnabledChange: (Boolean) -> Unit,
    durationMode: String,
    onDurationModeChange: (String) -> Unit,
    durationValue: String,
    onDurationValueChange: (String) -> Unit,
    durationUnit: String,
    onDurationUnitChange: (String) -> Unit
) {
    SettingsCard("Message Board", enabled, onEnabledChange) {
        SettingsTextField("Message Text", text, onTextChange)
        SettingsTextField("Message URL", externalUrl, onExternalUrlChange)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Scroll", Modifier.weight(1f))
            Switch(checked = scrollEnabled, onCheckedChange = onScrollEnabledChange)
        }
        DurationSettings(durationMode, onDurationModeChange, durationValue, onDurationValueChange, durationUnit, onDurationUnitChange)
    }
}

@Composable
private fun SettingsCard(title: String, enabled: Boolean, onEnabledChange: (Boolean) -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Switch(checked = enabled, onCheckedChange = onEnabledChange)
            }
            content()
        }
    }
}

@Composable
private fun SettingsTextField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().tvTextInputFocus(shape = RoundedCornerShape(4.dp)),
        label = { Text(label) },
        singleLine = true
    )
}

@Composable
private fun DurationSettings(
    mode: String,
    onModeChange: (String) -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    unit: String,
    onUnitChange: (String) -> Unit
) {
    RoomOptionChips("Duration", listOf("no-limit", "timed"), mode, onModeChange)
    if (mode != "no-limit") {
        SettingsTextField("Duration Value", value, onValueChange)
        RoomOptionChips("Unit", listOf("minutes", "hours"), unit, onUnitChange)
    }
}
