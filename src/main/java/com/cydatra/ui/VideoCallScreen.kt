/*
 * Draws the call screen, keeps the state it is built from, and provides helpers its pieces call.
 * The screen collects the socket, WebRTC and multicast flows and builds the tile list and voice
 * label from them. It hands MutableStates and callable action objects to the top bar, tools row,
 * bottom bar, tile grid and overlays, which change those states and so trigger the next
 * recomposition. videoCallScreenSyncRoomMusicPlayback lets a tile save a new background-music
 * setting and then refresh the room over the socket. The small read and write functions at the end
 * give other pieces one way to read or set a single screen state.
 */
package com.cydatra.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomMediaSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.models.UpdateRoomRequest
import com.cydatra.data.socket.SocketManager
import com.cydatra.domain.recording.RecordingManager
import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.services.AudioOutputRoute
import com.cydatra.services.MulticastInfo
import com.cydatra.services.MulticastRoomManager
import com.cydatra.services.RoomMode
import com.cydatra.services.RoomState
import com.cydatra.services.TxRequest
import com.cydatra.ui.components.AboutDialog
import com.cydatra.ui.components.tvFocusRing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the screen shows for the multicast room before the manager reports one. */
private val NoMulticastRoomState = RoomState(RoomMode.LEADER_LED.value, null, emptyList())

/**
 * The call screen. Its state comes from three places: the managers' flows, collected at the top
 * (socket: connection, room, admin rights, participants, chat; WebRTC: local video, remote video
 * per peer, local audio; multicast: room state, mic, transmit); the screen's own MutableStates,
 * remembered below and written by the pieces they are handed to; and the activity (admin mute,
 * picture-in-picture). While minimized only a small card shows; otherwise a Scaffold holds the top
 * bar with the room tools under it, the tile grid with the marquee, the choir controls and the chat
 * panel over it, and the bottom bar, and dialogs follow it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoCallScreen(
    roomName: String,
    roomId: String,
    webRTCManager: WebRTCManager,
    multicastRoomManager: MulticastRoomManager?,
    socketManager: SocketManager?,
    currentUsername: String?,
    adminMuted: Boolean,
    onLeaveRoom: () -> Unit,
) {
    // This throws a ClassCastException if the application is not a CydaTraApp. The app object
    // supplies the auth repository and the data container used when room settings are saved.
    val app = LocalContext.current.applicationContext as CydaTraApp
    val scope = rememberCoroutineScope()

    // Socket state
    val connectionState = socketManager?.connectionState?.collectAsState()?.value ?: false
    // This is kept as a State rather than a value because the room tools read it when a button is
    // pressed, not when the screen last drew. Without a socket, a remembered state holding null is
    // used, so the same object is passed on every recomposition.
    val currentRoomState: State<Room?> = socketManager?.currentRoom?.collectAsState() ?: remember { mutableStateOf(null) }
    // With no socket manager the user is never treated as an admin, and the roster and chat are
    // empty.
    val canManageRoom = socketManager?.currentRoomIsAdmin?.collectAsState()?.value ?: false
    val participants = socketManager?.participants?.collectAsState()?.value.orEmpty()
    val chatMessages = socketManager?.chatMessages?.collectAsState()?.value.orEmpty()
    // Before the first room arrives, every setting comes from the RoomSettings() defaults, so the
    // bot tile and marquee follow those defaults.
    val roomSettings = currentRoomState.value?.settings ?: RoomSettings()

    // WebRTC state
    val localVideoEnabled = webRTCManager.isVideoEnabled.collectAsState()
    // This maps a user id to that user's remote track; a participant with no entry gets a tile
    // without video.
    val remoteVideoTracks by webRTCManager.remoteVideoTracks.collectAsState()
    val webRtcAudioEnabled by webRTCManager.isAudioEnabled.collectAsState()

    // Multicast state; in a multicast room the mic belongs to the multicast manager.
    val multicastRoomState = remember(multicastRoomManager) {
        // The flow is remembered per manager so the mapped flow is built once; a new flow object
        // on every recomposition would make collectAsState start over each time. A null room state
        // from the manager becomes NoMulticastRoomState, and so does a screen with no manager.
        multicastRoomManager?.roomState?.map { it ?: NoMulticastRoomState } ?: flowOf(NoMulticastRoomState)
    }.collectAsState(NoMulticastRoomState)
    val multicastTransmitEnabled = remember(multicastRoomManager) {
        // Without a manager, a fixed flow of false means transmit is never enabled.
        multicastRoomManager?.isTransmitEnabled ?: MutableStateFlow(false)
    }.collectAsState()
    // With a multicast manager, its own mic flag decides; otherwise the WebRTC audio flag does.
    val micEnabled = multicastRoomManager?.userMicEnabled?.collectAsState()?.value ?: webRtcAudioEnabled
    val multicastInfo = remember(multicastRoomManager) {
        multicastRoomManager?.multicastInfo ?: MutableStateFlow<MulticastInfo?>(null)
    }.collectAsState()
    val pendingTxRequests = remember(multicastRoomManager) {
        multicastRoomManager?.pendingTxRequests ?: MutableStateFlow(emptyList<TxRequest>())
    }.collectAsState()
    // Read from the collected room state, so it is worked out again when the room changes.
    val canTransmit = multicastRoomState.value.let { multicastRoomManager?.canCurrentUserTransmit() == true }

    // The screen's own state
    val showAboutDialog = remember { mutableStateOf(false) }
    val showChat = remember { mutableStateOf(false) }
    val showRoomManagement = remember { mutableStateOf(false) }
    val isCallMinimized = remember { mutableStateOf(false) }
    val showAudioVolumeControl = remember { mutableStateOf(false) }
    // The route is seeded once per manager from the manager's current route, or the speaker when
    // there is no manager. After that it changes through the bottom bar it is handed to.
    val audioOutputRoute = remember(multicastRoomManager) {
        mutableStateOf(multicastRoomManager?.getOutputRoute() ?: AudioOutputRoute.SPEAKER)
    }
    // The volume starts at the manager's current value, or 1f when there is no manager.
    val audioOutputVolume = remember(multicastRoomManager) { mutableStateOf(multicastRoomManager?.getOutputVolume() ?: 1f) }
    // Room tools: recording, choir controls (with the figures polled while they show)
    val context = LocalContext.current
    // There is one recorder per screen. The disposable effect below returns
    // ReleaseRecordingOnDispose, and Compose runs that dispose step when the screen leaves
    // composition.
    val recordingManager = remember { RecordingManager(context) }
    val isRecording = remember { mutableStateOf(false) }
    // This is the text shown before any recording has run.
    val recordingDuration = remember { mutableStateOf("00:00:00") }
    DisposableEffect(recordingManager) { ReleaseRecordingOnDispose(recordingManager) }
    // The tickers below run off the main thread, in real time.
    LaunchedEffect(isRecording.value) {
        // Keyed on isRecording.value. Turning recording on starts a loop that refreshes the
        // duration every second. Turning it off restarts the effect: the old loop is cancelled,
        // and the new one ends at once because readIsRecording returns false.
        withContext(Dispatchers.Default) {
            while (readIsRecording(isRecording)) {
                recordingDuration.value = recordingManager.getFormattedDuration()
                delay(1000)
            }
        }
    }
    val showChoirControls = remember { mutableStateOf(false) }
    val controlsFocusRequester = remember { FocusRequester() }
    val controlsScrollState = rememberScrollState()
    val activeSources = remember { mutableStateOf(0) }
    val receivedPackets = remember { mutableStateOf(0) }
    // The effect restarts when the panel opens or closes or the manager changes. Focus is
    // requested first. Then, while the panel shows and a manager exists, the source and packet
    // counts are read every second; without a manager the loop never runs and both counts stay 0.
    LaunchedEffect(showChoirControls.value, multicastRoomManager) {
        requestChoirControlsFocus(controlsFocusRequester, showChoirControls)
        withContext(Dispatchers.Default) {
            while (showChoirControls.value && multicastRoomManager != null) {
                activeSources.value = multicastRoomManager.getActiveSourceCount()
                receivedPackets.value = multicastRoomManager.getReceivedPacketCount()
                delay(1000)
            }
        }
    }
    // Bumped on each resume so the renderers bind to their tracks again after the app was away.
    val renderGeneration = remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets its own observer. Adding an observer to an already
    // resumed lifecycle delivers ON_RESUME at once, so the generation is usually 1 after the first
    // composition and rises by one on every later resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) renderGeneration.value++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned value is the dispose step Compose runs when the screen leaves composition
        // or the owner changes.
        ObserverRemovalOnDispose(lifecycleOwner, observer)
    }

    // The order is the local user first, then participants in the socket's order, then the bot
    // tile only while background music is on. The local tile has no track while local video is
    // off. Two participants with music on give 4 tiles.
    val callTiles = listOf(
        CallTile(
            id = "local",
            label = currentUsername ?: "You",
            videoTrack = webRTCManager.localVideoTrack.takeIf { localVideoEnabled.value },
            isLocal = true
        )
    ) + participants.map { CallTile(it.userId, it.username, remoteVideoTracks[it.userId]) } +
        listOfNotNull(CallTile("worship-bot", "Worship Bot", null, isWorshipBot = true).takeIf { roomSettings.backgroundMusic.enabled })
    // The cases are checked in order, so an admin mute wins over a plain mic off. For example, an
    // open mic in a multicast room with transmit not yet granted shows "Waiting to talk" in amber,
    // while the same mic without a multicast manager shows "Mic on".
    val (voiceStatusLabel, voiceStatusColor) = when {
        !micEnabled && adminMuted -> "Muted by admin" to Color(0xFFEF4444)
        !micEnabled -> "Mic off" to Color(0xFF9CA3AF)
        multicastRoomManager != null && !multicastTransmitEnabled.value -> "Waiting to talk" to Color(0xFFF59E0B)
        else -> "Mic on" to Color(0xFF10B981)
    }

    // While the call is minimized nothing below is drawn, dialogs and sheets included. The states
    // and effects above stay in composition, though, so recording and the tickers keep running and
    // everything returns as it was on expand.
    if (isCallMinimized.value) {
        MinimizedCallContent(roomName, callTiles.size, remember(isCallMinimized) { ExpandCallAction(isCallMinimized) })
        return
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(roomName) },
                    actions = {
                        VideoCallTopBarActions(connectionState, showAboutDialog, showChat)
                        if (canManageRoom) {
                            // This gives admins a second way into room management, beside the
                            // button in the tools row.
                            IconButton(
                                onClick = remember(showRoomManagement) { ShowRoomManagementAction(showRoomManagement) },
                                modifier = Modifier.tvFocusRing(shape = CircleShape)
                            ) { Icon(Icons.Default.Settings, contentDescription = "Room Management") }
                        }
                    }
                )
                // The action objects are rebuilt on each recomposition, so a toggle always starts
                // from the roomSettings of the latest draw.
                if (socketManager != null) {
                    VideoCallToolsRow(
                        onRecord = RecordingToggleAction(recordingManager, context, isRecording, recordingDuration),
                        recordingLabel = RecordingLabel(isRecording, recordingDuration),
                        onBot = WorshipBotToggleAction(canManageRoom, roomSettings, scope, currentRoomState, socketManager, app),
                        botLabel = BotStatusLabel(roomSettings.backgroundMusic.enabled),
                        onMarquee = MarqueeToggleAction(canManageRoom, roomSettings, scope, currentRoomState, socketManager, app),
                        marqueeLabel = MarqueeLabel(roomSettings),
                        onChoirControls = ShowChoirControlsAction(showChoirControls),
                        onRoomManagement = if (canManageRoom) remember(showRoomManagement) { ShowRoomManagementAction(showRoomManagement) } else null
                    )
                }
            }
        },
        bottomBar = {
            BottomAppBar {
                // The bottom bar is built anew on each recomposition with the current values, then
                // its Content is drawn with the builder as receiver.
                val bottomBar = BottomBarRowContent(
                    micEnabled, showAudioVolumeControl, isCallMinimized, onLeaveRoom, adminMuted, multicastRoomManager,
                    webRTCManager, roomId, multicastRoomState, localVideoEnabled, audioOutputRoute, audioOutputVolume
                )
                with(bottomBar) { Content() }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The grid uses one column while the local user is alone and two otherwise. 4 tiles
            // give two rows of two; 5 tiles give three rows with the last one padded.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = VideoCallTileRows(
                    callTiles, if (callTiles.size <= 1) 1 else 2, webRTCManager, micEnabled, voiceStatusLabel,
                    voiceStatusColor, roomSettings, canManageRoom, scope, currentRoomState, socketManager, app,
                    renderGeneration
                )
            )
            // The marquee is drawn after the grid, so it sits over the top of the tiles.
            if (roomSettings.messageVideo.enabled) {
                RoomMarquee(roomSettings.messageVideo, Modifier.align(Alignment.TopCenter))
            }
            // The choir controls fill the whole area and cover the grid while they are open.
            if (showChoirControls.value) {
                Surface(modifier = Modifier.fillMaxSize(), tonalElevation = 3.dp) {
                    Column {
                        VideoCallControlsContent(
                            controlsFocusRequester, controlsScrollState, scope, multicastRoomManager, roomId, canManageRoom,
                            canTransmit, showChoirControls, connectionState, multicastRoomState, multicastTransmitEnabled,
                            activeSources, pendingTxRequests, multicastInfo, receivedPackets
                        )
                    }
                }
            }
            // The chat panel takes the lower half of the screen over the grid. Without a socket
            // manager, a sent message goes nowhere.
            if (showChat.value) {
                VideoCallChatPanel(
                    messages = chatMessages,
                    onSend = { socketManager?.sendChatMessage(it) },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.5f).padding(8.dp)
                )
            }
        }
    }

    if (showAboutDialog.value) {
        AboutDialog(onDismiss = { showAboutDialog.value = false })
    }

    // The room admin's management sheet, on the session's token.
    val authToken = app.authRepository.authToken.collectAsState().value
    // All three conditions must hold. If admin rights or the token go away, the sheet closes while
    // showRoomManagement keeps its value.
    if (showRoomManagement.value && canManageRoom && authToken != null) {
        ModalBottomSheet(
            onDismissRequest = remember(showRoomManagement) { HidePanelAction(showRoomManagement) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            // The sheet content is handed the same flag that the dismiss action clears.
            VideoCallRoomManagementContent(roomId, authToken, showRoomManagement)
        }
    }
}

/**
 * Saves a new background-music setting into the room's settings (room admins only) and asks for
 * the room again so the call shows what was saved.
 */
internal fun videoCallScreenSyncRoomMusicPlayback(
    roomSettings: RoomSettings?,
    scope: CoroutineScope,
    currentRoom: State<Room?>,
    socketManager: SocketManager?,
    app: CydaTraApp,
    setting: RoomMediaSetting,
) {
    // With no room, nothing is saved and no request is made.
    val room = currentRoom.value ?: return
    scope.launch {
        // A missing token drops the save silently.
        val token = app.authRepository.getValidToken() ?: return@launch
        // The given settings take priority over the room's own. Only backgroundMusic is replaced,
        // so every other setting is sent back unchanged. A success asks the socket for the room
        // again, and failures are only logged.
        val settings = (roomSettings ?: room.settings).copy(backgroundMusic = setting)
        runCatching { app.container.repository.updateRoom(token, room.id, UpdateRoomRequest(settings = settings)) }
            .onSuccess { socketManager?.requestRoomInfo(room.id) }
            .onFailure { Log.e("VideoCallScreen", "Saving the room music failed: ${it.message}") }
    }
}

/**
 * These are plain accessors over the screen's states. A write here recomposes whatever reads the
 * state, just like a direct assignment.
 */
internal fun readAudioOutputRoute(state: MutableState<AudioOutputRoute>): AudioOutputRoute = state.value

internal fun writeAudioOutputRoute(state: MutableState<AudioOutputRoute>, route: AudioOutputRoute) {
    state.value = route
}

internal fun writeAudioOutputVolume(state: MutableState<Float>, volume: Float) {
    state.value = volume
}

internal fun writeShowRoomManagement(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

internal fun writeIsCallMinimized(state: MutableState<Boolean>, minimized: Boolean) {
    state.value = minimized
}
