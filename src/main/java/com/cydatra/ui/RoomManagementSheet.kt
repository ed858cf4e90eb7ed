package com.cydatra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cydatra.CydaTraApp
import com.cydatra.data.models.ManagedRoomMember
import com.cydatra.data.models.RoomManagementResponse
import com.cydatra.data.models.RoomMediaTrack
import com.cydatra.data.models.RoomMemberPermissions
import com.cydatra.data.models.UpdateRoomMemberRequest
import com.cydatra.ui.components.tvFocusRing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The room admin's sheet: the room's settings form, its members with their role, status and mute,
 * and its visitors, all loaded from the backend when the sheet opens.
 */
@Composable
internal fun ColumnScope.RoomManagementSheet(roomId: String, authToken: String, onDismiss: () -> Unit) {
    val app = LocalContext.current.applicationContext as CydaTraApp
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<RoomManagementResponse?>(null) }
    val displayName = remember { mutableStateOf("") }
    val roomType = remember { mutableStateOf("general") }
    val joinPolicy = remember { mutableStateOf("open") }
    val maxParticipants = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val musicEnabled = remember { mutableStateOf(false) }
    val musicSourceType = remember { mutableStateOf("direct") }
    val musicTitle = remember { mutableStateOf("") }
    val musicUrl = remember { mutableStateOf("") }
    val musicYoutubeUrl = remember { mutableStateOf("") }
    val musicPlaybackStartedAt = remember { mutableStateOf("") }
    val musicDurationMode = remember { mutableStateOf("no-limit") }
    val musicDurationValue = remember { mutableStateOf("") }
    val musicDurationUnit = remember { mutableStateOf("minutes") }
    val musicSelectedTrackId = remember { mutableStateOf<Int?>(null) }
    val musicPlaybackMode = remember { mutableStateOf("single") }
    val musicPlaylist = remember { mutableStateOf<List<RoomMediaTrack>>(emptyList()) }
    val messageEnabled = remember { mutableStateOf(false) }
    val messageUrl = remember { mutableStateOf("") }
    val messageText = remember { mutableStateOf("") }
    val messageScroll = remember { mutableStateOf(true) }
    val messageDurationMode = remember { mutableStateOf("no-limit") }
    val messageDurationValue = remember { mutableStateOf("") }
    val messageDurationUnit = remember { mutableStateOf("minutes") }
    val sceneEnabled = remember { mutableStateOf(false) }
    val sceneVisualMode = remember { mutableStateOf("live-sync") }
    val sceneImageUrl = remember { mutableStateOf("") }
    val sceneFit = remember { mutableStateOf("cover") }
    val sceneVideoOpacity = remember { mutableStateOf("") }

    LaunchedEffect(roomId, authToken) {
        loadRoomManagement(
            app, authToken, roomId, error, loading, data, displayName, roomType, joinPolicy, maxParticipants,
            description, musicEnabled, musicSourceType, musicTitle, musicUrl, musicYoutubeUrl,
            musicPlaybackStartedAt, musicDurationMode, musicDurationValue, musicDurationUnit, musicSelectedTrackId,
            musicPlaybackMode, musicPlaylist, messageEnabled, messageUrl, messageText, messageScroll,
            messageDurationMode, messageDurationValue, messageDurationUnit, sceneEnabled, sceneVisualMode,
            sceneImageUrl, sceneFit, sceneVideoOpacity
        )
    }

    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Room Management", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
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
            enabled = data.value != null && !saving.value && displayName.value.isNotBlank(),
            modifier = Modifier.tvFocusRing(shape = RoundedCornerShape(16.dp))
        ) { with(SaveButtonLabel(saving)) { Label() } }
        TextButton(onClick = onDismiss) { Text("Close") }
    }
    LazyColumn(
        modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        error.value?.let { message -> item(key = "error") { ErrorMessageItem(message) } }
        val response = data.value
        if (response == null) {
            if (loading.value) item(key = "loading") { Text("Loading...") }
            return@LazyColumn
        }
        item(key = "form") {
            RoomManagementSheetItem(
                displayName, roomType, joinPolicy, maxParticipants, description, sceneEnabled, sceneVisualMode,
                sceneImageUrl, sceneFit, sceneVideoOpacity, musicEnabled, musicPlaybackStartedAt, musicSourceType,
                musicTitle, musicUrl, musicYoutubeUrl, musicSelectedTrackId, musicPlaylist, musicPlaybackMode,
                musicDurationMode, musicDurationValue, musicDurationUnit, messageEnabled, messageUrl, messageText,
                messageScroll, messageDurationMode, messageDurationValue, messageDurationUnit, saving, scope, roomId,
                error, app, authToken, loading, data
            )
        }
        item(key = "people") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Members", style = MaterialTheme.typography.titleMedium)
                response.members.forEach { member ->
                    key(MemberUserIdSelector(member)) {
                        Text(member.displayName ?: "User ${member.userId}", style = MaterialTheme.typography.titleSmall)
                        RoomOptionChips(
                            label = "Role",
                            options = listOf("member", "admin"),
                            selected = member.role,
                            onSelected = MemberRoleUpdater(
                                member, scope, roomId, error, app, authToken, loading, data, displayName, roomType,
                                joinPolicy, maxParticipants, description, musicEnabled, musicSourceType, musicTitle,
                                musicUrl, musicYoutubeUrl, musicPlaybackStartedAt, musicDurationMode, musicDurationValue,
                                musicDurationUnit, musicSelectedTrackId, musicPlaybackMode, musicPlaylist, messageEnabled,
                                messageUrl, messageText, messageScroll, messageDurationMode, messageDurationValue,
                                messageDurationUnit, sceneEnabled, sceneVisualMode, sceneImageUrl, sceneFit, sceneVideoOpacity
                            )
                        )
                        RoomOptionChips(
                            label = "Status",
                            options = listOf("active", "banned"),
                            selected = member.status,
                            onSelected = MemberStatusUpdater(
                                member, scope, roomId, error, app, authToken, loading, data, displayName, roomType,
                                joinPolicy, maxParticipants, description, musicEnabled, musicSourceType, musicTitle,
                                musicUrl, musicYoutubeUrl, musicPlaybackStartedAt, musicDurationMode, musicDurationValue,
                                musicDurationUnit, musicSelectedTrackId, musicPlaybackMode, musicPlaylist, messageEnabled,
                                messageUrl, messageText, messageScroll, messageDurationMode, messageDurationValue,
                                messageDurationUnit, sceneEnabled, sceneVisualMode, sceneImageUrl, sceneFit, sceneVideoOpacity
                            )
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Muted", Modifier.weight(1f))
                            Switch(
                                checked = member.permissions.muted,
                                onCheckedChange = MemberPermissionsUpdater(
                                    member, scope, roomId, error, app, authToken, loading, data, displayName, roomType,
                                    joinPolicy, maxParticipants, description, musicEnabled, musicSourceType, musicTitle,
                                    musicUrl, musicYoutubeUrl, musicPlaybackStartedAt, musicDurationMode, musicDurationValue,
                                    musicDurationUnit, musicSelectedTrackId, musicPlaybackMode, musicPlaylist, messageEnabled,
                                    messageUrl, messageText, messageScroll, messageDurationMode, messageDurationValue,
                                    messageDurationUnit, sceneEnabled, sceneVisualMode, sceneImageUrl, sceneFit, sceneVideoOpacity
                                )
                            )
                        }
                    }
                }
                Text("Visitors", style = MaterialTheme.typography.titleMedium)
                response.visitors.forEach { visit ->
                    key(RoomVisitIdSelector(visit)) {
                        Text("${visit.displayName ?: "Guest"}  ${visit.joinedAt.orEmpty()}")
                    }
                }
            }
        }
    }
}

@Composable
internal fun ErrorMessageContent(message: String) {
    Text(message, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * Sends one member change (the role, the status or the permissions the caller names), then reloads
 * the room's management data and refills the form from it.
 */
internal fun updateMember(
    scope: CoroutineScope,
    roomId: String,
    errorState: MutableState<String?>,
    app: CydaTraApp,
    authToken: String?,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<RoomManagementResponse?>,
    displayName: MutableState<String>,
    roomType: MutableState<String>,
    joinPolicy: MutableState<String>,
    maxParticipants: MutableState<String>,
    description: MutableState<String>,
    musicEnabled: MutableState<Boolean>,
    musicSourceType: MutableState<String>,
    musicTitle: MutableState<String>,
    musicUrl: MutableState<String>,
    musicYoutubeUrl: MutableState<String>,
    musicPlaybackStartedAt: MutableState<String>,
    musicDurationMode: MutableState<String>,
    musicDurationValue: MutableState<String>,
    musicDurationUnit: MutableState<String>,
    musicSelectedTrackId: MutableState<Int?>,
    musicPlaybackMode: MutableState<String>,
    musicPlaylist: MutableState<List<RoomMediaTrack>>,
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
    member: ManagedRoomMember,
    role: String? = null,
    status: String? = null,
    permissions: RoomMemberPermissions? = null
) {
    val token = authToken ?: return
    scope.launch {
        errorState.value = null
        runCatching {
            app.container.repository.updateMember(token, roomId, member.userId, UpdateRoomMemberRequest(role, status, permissions))
        }.onFailure { errorState.value = it.message }.onSuccess {
            loadRoomManagement(
                app, token, roomId, errorState, loadingState, dataState, displayName, roomType, joinPolicy,
                maxParticipants, description, musicEnabled, musicSourceType, musicTitle, musicUrl, musicYoutubeUrl,
                musicPlaybackStartedAt, musicDurationMode, musicDurationValue, musicDurationUnit, musicSelectedTrackId,
                musicPlaybackMode, musicPlaylist, messageEnabled, messageUrl, messageText, messageScroll,
                messageDurationMode, messageDurationValue, messageDurationUnit, sceneEnabled, sceneVisualMode,
                sceneImageUrl, sceneFit, sceneVideoOpacity
            )
        }
    }
}

/** Loads the room's management data into dataState and fills every form field from it. */
private suspend fun loadRoomManagement(
    app: CydaTraApp,
    authToken: String,
    roomId: String,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    dataState: MutableState<RoomManagementResponse?>,
    displayName: MutableState<String>,
    roomType: MutableState<String>,
    joinPolicy: MutableState<String>,
    maxParticipants: MutableState<String>,
    description: MutableState<String>,
    musicEnabled: MutableState<Boolean>,
    musicSourceType: MutableState<String>,
    musicTitle: MutableState<String>,
    musicUrl: MutableState<String>,
    musicYoutubeUrl: MutableState<String>,
    musicPlaybackStartedAt: MutableState<String>,
    musicDurationMode: MutableState<String>,
    musicDurationValue: MutableState<String>,
    musicDurationUnit: MutableState<String>,
    musicSelectedTrackId: MutableState<Int?>,
    musicPlaybackMode: MutableState<String>,
    musicPlaylist: MutableState<List<RoomMediaTrack>>,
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
    sceneVideoOpacity: MutableState<String>
) {
    loadingState.value = true
    runCatching { app.container.repository.getRoomManagement(authToken, roomId) }
        .onSuccess { response ->
            val room = response.room
            val music = room.settings.backgroundMusic
            val message = room.settings.messageVideo
            val scene = room.settings.roomScene
            displayName.value = room.displayName.orEmpty()
            roomType.value = room.roomType
            joinPolicy.value = room.joinPolicy
            maxParticipants.value = room.maxParticipants?.toString().orEmpty()
            description.value = room.description.orEmpty()
            musicEnabled.value = music.enabled
            musicSourceType.value = music.sourceType
            musicTitle.value = music.title
            musicUrl.value = music.url
            musicYoutubeUrl.value = music.youtubeUrl
            musicPlaybackStartedAt.value = music.playbackStartedAt.orEmpty()
            musicDurationMode.value = music.duration.mode
            musicDurationValue.value = music.duration.value?.toString().orEmpty()
            musicDurationUnit.value = music.duration.unit
            musicSelectedTrackId.value = music.selectedTrackId
            musicPlaybackMode.value = music.playbackMode
            musicPlaylist.value = music.playlist
            messageEnabled.value = message.enabled
            messageUrl.value = message.url
            messageText.value = message.message
            messageScroll.value = message.scroll
            messageDurationMode.value = message.duration.mode
            messageDurationValue.value = message.duration.value?.toString().orEmpty()
            messageDurationUnit.value = message.duration.unit
            sceneEnabled.value = scene.enabled
            sceneVisualMode.value = scene.visualMode
            sceneImageUrl.value = scene.imageUrl
            sceneFit.value = scene.fit
            sceneVideoOpacity.value = scene.videoOpacity.toString()
            dataState.value = response
        }
        .onFailure { errorState.value = it.message }
    loadingState.value = false
}
