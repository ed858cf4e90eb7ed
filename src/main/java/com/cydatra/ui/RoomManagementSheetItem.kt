/*
 * Builds the room-management form as one lazy-list item and saves it to the server. Every field
 * reads from and writes to a MutableState holder passed in by the caller, so the caller owns the
 * form state and this code only edits it. The room, scene, music and message-board sections each
 * bind their values and change handlers to those holders. The Save button passes all holders to
 * SaveRoomAction. saveRoom launches a coroutine on the given scope, reads the current values and
 * sends them in a single updateRoomSettings call. It then stores the response in data or the
 * failure message in error, and raises saving for the duration of the call.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cydatra.CydaTraApp
import com.cydatra.data.models.RoomManagementResponse
import com.cydatra.data.models.RoomMediaTrack
import com.cydatra.ui.components.tvFocusRing
import com.cydatra.ui.components.tvTextInputFocus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As an extension on LazyItemScope, this can only be called inside a lazy list's item content. It
 * keeps no state of its own. Recomposition follows whichever passed-in holders it reads, so every
 * edit shows up at once, and the same holders are what the save later reads.
 */
@Composable
internal fun LazyItemScope.RoomManagementSheetItem(
    displayName: MutableState<String>,
    roomType: MutableState<String>,
    joinPolicy: MutableState<String>,
    maxParticipants: MutableState<String>,
    description: MutableState<String>,
    sceneEnabled: MutableState<Boolean>,
    sceneVisualMode: MutableState<String>,
    sceneImageUrl: MutableState<String>,
    sceneFit: MutableState<String>,
    sceneVideoOpacity: MutableState<String>,
    musicEnabled: MutableState<Boolean>,
    musicPlaybackStartedAt: MutableState<String>,
    musicSourceType: MutableState<String>,
    musicTitle: MutableState<String>,
    musicUrl: MutableState<String>,
    musicYoutubeUrl: MutableState<String>,
    musicSelectedTrackId: MutableState<Int?>,
    musicPlaylist: MutableState<List<RoomMediaTrack>>,
    musicPlaybackMode: MutableState<String>,
    musicDurationMode: MutableState<String>,
    musicDurationValue: MutableState<String>,
    musicDurationUnit: MutableState<String>,
    messageEnabled: MutableState<Boolean>,
    messageUrl: MutableState<String>,
    messageText: MutableState<String>,
    messageScroll: MutableState<Boolean>,
    messageDurationMode: MutableState<String>,
    messageDurationValue: MutableState<String>,
    messageDurationUnit: MutableState<String>,
    saving: MutableState<Boolean>,
    scope: CoroutineScope,
    roomId: String,
    error: MutableState<String?>,
    app: CydaTraApp,
    authToken: String,
    loading: MutableState<Boolean>,
    data: MutableState<RoomManagementResponse?>
) {
    // In the music card, turning music on stamps musicPlaybackStartedAt with the current time and
    // turning it off clears it; changing the source type restarts it while music is on. A YouTube
    // URL edit also copies the URL into musicUrl, drops the selected track, and turns music on
    // (with a new start time) only when the URL is non-blank.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title also controls the Save button: while it is blank or only whitespace, the
        // button is disabled. For example, "   " keeps Save greyed out, and "Choir" enables it
        // unless a save is already running.
        OutlinedTextField(
            value = displayName.value,
            onValueChange = { displayName.value = it },
            modifier = Modifier.fillMaxWidth().tvTextInputFocus(shape = RoundedCornerShape(4.dp)),
            label = { Text("Title") },
            singleLine = true
        )
        // Picking a chip stores the option string exactly as listed, for example "worship".
        // saveRoom sends roomType.value unchanged, so these strings are the values the server
        // receives.
        RoomOptionChips(
            label = "Room Type",
            options = listOf("general", "worship", "prayer", "study", "fellowship", "rehearsal"),
            selected = roomType.value,
            onSelected = { roomType.value = it }
        )
        // The three join-policy strings are passed through the same chip row. Whatever string ends
        // up in joinPolicy is sent unchanged as joinPolicy on save.
        RoomOptionChips(
            label = "Join Policy",
            options = listOf("open", "approval", "invite"),
            selected = joinPolicy.value,
            onSelected = JoinPolicySelected(joinPolicy)
        )
        // Max participants is kept as free text while editing and only converted when saving.
        // saveRoom applies toIntOrNull, so "25" is sent as 25, while "", "abc" or a value too
        // large for an Int is sent as null.
        OutlinedTextField(
            value = maxParticipants.value,
            onValueChange = MaxParticipantsInput(maxParticipants),
            modifier = Modifier.fillMaxWidth().tvTextInputFocus(shape = RoundedCornerShape(4.dp)),
            label = { Text("Max Participants") },
            singleLine = true
        )
        // The description is multi-line: minLines is 3 and singleLine is not set. Unlike the
        // message-board text, saveRoom sends it as-is, so a blank description goes out as an empty
        // string rather than null.
        OutlinedTextField(
            value = description.value,
            onValueChange = DescriptionInput(description),
            modifier = Modifier.fillMaxWidth().tvTextInputFocus(shape = RoundedCornerShape(4.dp)),
            label = { Text("Description") },
            minLines = 3
        )

        //----- SCENE SETTINGS CARDS -----
        RoomSceneSettingsCard(
            enabled = sceneEnabled.value,
            onEnabledChange = SceneEnabledToggle(sceneEnabled),
            visualMode = sceneVisualMode.value,
            onVisualModeChange = SceneVisualModeSelected(sceneVisualMode),
            imageUrl = sceneImageUrl.value,
            onImageUrlChange = SceneImageUrlLimit(sceneImageUrl),
            fit = sceneFit.value,
            onFitChange = SceneFitSetter(sceneFit),
            videoOpacity = sceneVideoOpacity.value,
            onVideoOpacityChange = { sceneVideoOpacity.value = it }
        )

        //----- MUSIC SETTINGS CARDS -----
        RoomMediaSettingsCard(
            title = "Background Worship Music",
            enabled = musicEnabled.value,
            onEnabledChange = {
                musicEnabled.value = it
                musicPlaybackStartedAt.value = if (it) utcTimestampNow() else ""
            },
            sourceType = musicSourceType.value,
            onSourceTypeChange = { value ->
                musicSourceType.value = value
                musicPlaybackStartedAt.value = if (musicEnabled.value) utcTimestampNow() else ""
            },
            trackTitle = musicTitle.value,
            onTrackTitleChange = { musicTitle.value = it },
            externalUrl = musicUrl.value,
            onExternalUrlChange = { musicUrl.value = it },
            youtubeUrl = musicYoutubeUrl.value,
            onYoutubeUrlChange = {
                musicYoutubeUrl.value = it
                musicUrl.value = it
                musicSelectedTrackId.value = null
                musicEnabled.value = it.isNotBlank()
                musicPlaybackStartedAt.value = if (it.isNotBlank()) utcTimestampNow() else ""
            },
            tracks = musicPlaylist.value,
            onTracksChange = { musicPlaylist.value = it },
            playbackMode = musicPlaybackMode.value,
            onPlaybackModeChange = { musicPlaybackMode.value = it },
            durationMode = musicDurationMode.value,
            onDurationModeChange = { musicDurationMode.value = it },
            durationValue = musicDurationValue.value,
            onDurationValueChange = { musicDurationValue.value = it },
            durationUnit = musicDurationUnit.value,
            onDurationUnitChange = MusicDurationUnitSelected(musicDurationUnit)
        )

        //----- MESSAGE BOARD SETTINGS CARDS -----
        RoomMessageSettingsCard(
            enabled = messageEnabled.value,
            onEnabledChange = MessageEnabledToggle(messageEnabled),
            externalUrl = messageUrl.value,
            onExternalUrlChange = MessageUrlInput(messageUrl),
            text = messageText.value,
            onTextChange = MessageTextInput(messageText),
            scrollEnabled = messageScroll.value,
            onScrollEnabledChange = MessageScrollToggle(messageScroll),
            durationMode = messageDurationMode.value,
            onDurationModeChange = MessageDurationModeSelected(messageDurationMode),
            durationValue = messageDurationValue.value,
            onDurationValueChange = MessageDurationValueInput(messageDurationValue),
            durationUnit = messageDurationUnit.value,
            onDurationUnitChange = MessageDurationUnitSelected(messageDurationUnit)
        )

        //----- ACTION -----
        Button(
            onClick = SaveRoomAction(
                scope, maxParticipants, roomId, saving, error, app, displayName, roomType,
                description, joinPolicy, musicEnabled, musicSourceType, musicTitle, musicUrl,
                musicYoutubeUrl, musicSelectedTrackId, musicPlaybackMode, musicPlaybackStartedAt,
                musicPlaylist, musicDurationMode, musicDurationValue, musicDurationUnit, messageEnabled,
                messageUrl, messageText, messageScroll, messageDurationMode, messageDurationValue,
                messageDurationUnit, sceneEnabled, sceneVisualMode, sceneImageUrl, sceneFit,
                sceneVideoOpacity, authToken, loading, data
            ),
            modifier = Modifier.align(Alignment.End).tvFocusRing(shape = RoundedCornerShape(16.dp)),
            enabled = !saving.value && displayName.value.isNotBlank(),
            shape = RoundedCornerShape(16.dp)
        ) {
            // The label follows the same saving flag that disables the button. saveRoom sets that
            // flag to true when its coroutine starts and back to false when it ends, so
            // "Saving..." shows only while the request is in flight.
            Text(if (saving.value) "Saving..." else "Save")
        }
    }
}

/**
 * The room form's one save, behind both the form's Save and SaveRoomAction: it sends every field in
 * one updateRoomSettings call.
 */
internal fun saveRoom(
    scope: CoroutineScope,
    maxParticipants: MutableState<String>,
    roomId: String,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    app: CydaTraApp,
    displayName: MutableState<String>,
    roomType: MutableState<String>,
    description: MutableState<String>,
    joinPolicy: MutableState<String>,
    musicEnabled: MutableState<Boolean>,
    musicSourceType: MutableState<String>,
    musicTitle: MutableState<String>,
    musicUrl: MutableState<String>,
    musicYoutubeUrl: MutableState<String>,
    musicSelectedTrackId: MutableState<Int?>,
    musicPlaybackMode: MutableState<String>,
    musicPlaybackStartedAt: MutableState<String>,
    musicPlaylist: MutableState<List<RoomMediaTrack>>,
    musicDurationMode: MutableState<String>,
    musicDurationValue: MutableState<String>,
    musicDurationUnit: MutableState<String>,
    messageEnabled: MutableState<Boolean>,
    messageUrl: MutableState<String>,
    messageText: MutableState<String>,
    messageScroll: MutableState<Boolean>,
    messageDurationMode: MutableState<String>,
    messageDurationValue: MutableState<String>,
    messageDurationUnit: MutableState<String>,
    sceneEnabled: MutableState<Boolean>,
    sceneVisualMode: MutableState<String>,
    sceneImageUrl: MutableState<String>,
    sceneFit: MutableState<String>,
    sceneVideoOpacity: MutableState<String>,
    authToken: String,
    @Suppress("UNUSED_PARAMETER") loading: MutableState<Boolean>,
    data: MutableState<RoomManagementResponse?>
) {
    // The work runs on the caller's scope, so saveRoom returns at once. The request lives only as
    // long as that scope, and the state writes below happen from inside the coroutine.
    scope.launch {
        // Raising saving disables the Save button, because its enabled check includes
        // !saving.value, and switches its label. While the flag is up, a new save can't be started
        // from the button.
        saving.value = true
        // Any message from an earlier failed attempt is cleared before the new request. After this
        // call, error therefore only ever holds this attempt's failure message, or null if it
        // succeeds.
        error.value = null
        // Any exception from the repository call is turned into a failure here rather than
        // escaping the coroutine. maxParticipants and sceneVideoOpacity are parsed leniently. The
        // music and message duration values, mode strings, titles and the description are sent as
        // raw strings, with no trimming or validation at this point.
        runCatching {
            // Values are normalised here rather than while editing. Blank music and
            // bulletin URLs, blank bulletin text and a blank scene image go out as
            // null. The playlist is sent only when the source type is "playlist",
            // otherwise null. Opacity "0.5" becomes 0.5, and text that doesn't parse
            // becomes null. musicPlaybackStartedAt is sent as-is: the start time the
            // music card stamped, or the empty string while music is off.
            val updated = app.container.repository.updateRoomSettings(
                accessToken = authToken,
                roomId = roomId,
                displayName = displayName.value,
                roomType = roomType.value,
                joinPolicy = joinPolicy.value,
                maxParticipants = maxParticipants.value.toIntOrNull(),
                description = description.value,
                musicEnabled = musicEnabled.value,
                musicSourceType = musicSourceType.value,
                musicTitle = musicTitle.value,
                musicExternalUrl = musicUrl.value.ifBlank { null },
                musicSelectedTrackId = musicSelectedTrackId.value,
                musicPlaybackMode = musicPlaybackMode.value,
                musicPlaybackStartedAt = musicPlaybackStartedAt.value,
                musicPlaylist = if (musicSourceType.value == "playlist") musicPlaylist.value else null,
                musicDurationMode = musicDurationMode.value,
                musicDurationValue = musicDurationValue.value,
                musicDurationUnit = musicDurationUnit.value,
                bulletinEnabled = messageEnabled.value,
                bulletinExternalUrl = messageUrl.value.ifBlank { null },
                bulletinText = messageText.value.ifBlank { null },
                bulletinScrollEnabled = messageScroll.value,
                bulletinDurationMode = messageDurationMode.value,
                bulletinDurationValue = messageDurationValue.value,
                bulletinDurationUnit = messageDurationUnit.value,
                sceneEnabled = sceneEnabled.value,
                sceneVisualMode = sceneVisualMode.value,
                sceneImageUrl = sceneImageUrl.value.takeIf { it.isNotBlank() },
                sceneFit = sceneFit.value,
                sceneVideoOpacity = sceneVideoOpacity.value.toDoubleOrNull()
            )
            // The screen's response holder is replaced only when updateRoomSettings returns. On
            // failure, data keeps the previous response, so the screen goes on showing the last
            // loaded settings alongside the error.
            data.value = updated
        }.onFailure { error.value = it.message }
        // This runs after both success and failure, because runCatching has already absorbed the
        // exception. It re-enables the Save button whenever the title is still non-blank.
        saving.value = false
    }
}
