/*
 * Holds the call's room tools: the recording toggle, the admin toggles for the room's background
 * music and marquee, the row of tool buttons, and the scrolling room message. Each room toggle
 * takes the current settings, flips one flag and passes the whole settings object to
 * saveRoomSettings. That function writes the settings to the server and then asks the socket for
 * the room again, so new settings reach the screen only through the refreshed room and never
 * through local state. Recording instead writes straight into MutableStates that the screen owns
 * and reads.
 */
package com.cydatra.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cydatra.CydaTraApp
import com.cydatra.data.models.Room
import com.cydatra.data.models.RoomMessageSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.data.models.UpdateRoomRequest
import com.cydatra.data.socket.SocketManager
import com.cydatra.domain.recording.RecordingManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The value is read through a function on every pass, so the screen's ticker loop sees a stop as
 * soon as it happens.
 */
internal fun readIsRecording(isRecording: MutableState<Boolean>): Boolean = isRecording.value

internal fun readRecordingDuration(recordingDuration: MutableState<String>): String = recordingDuration.value

internal fun writeShowChoirControls(showChoirControls: MutableState<Boolean>, show: Boolean) {
    showChoirControls.value = show
}

/**
 * Starts recording the call, or stops it and tells the user where the file went. The screen keeps
 * recordingDuration current while isRecording holds.
 */
internal fun toggleRecording(
    recordingManager: RecordingManager,
    context: Context,
    isRecording: MutableState<Boolean>,
    recordingDuration: MutableState<String>,
) {
    // isRecording decides the direction. Flipping it also restarts the screen's duration ticker,
    // which is keyed on this value.
    if (isRecording.value) {
        val file = recordingManager.stopRecording()
        isRecording.value = false
        // The duration is read after stopping, so the label keeps the final length of the
        // recording.
        recordingDuration.value = recordingManager.getFormattedDuration()
        val message = if (file != null) "Recording saved: ${file.absolutePath}" else "Recording could not be saved"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } else {
        // Recording counts as started only when startRecording returns something. A null leaves
        // isRecording false and shows a toast instead.
        isRecording.value = recordingManager.startRecording() != null
        recordingDuration.value = recordingManager.getFormattedDuration()
        if (!isRecording.value) Toast.makeText(context, "Recording could not start", Toast.LENGTH_LONG).show()
    }
}

/** Playback start time as an ISO-8601 UTC timestamp, as the room music settings carry it. */
internal fun utcTimestampNow(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

/** Turns the room's background music (the worship bot) on or off; room admins only. */
internal fun toggleWorshipBotEnabled(
    canManageRoom: Boolean,
    roomSettings: RoomSettings,
    scope: CoroutineScope,
    currentRoom: State<Room?>,
    socketManager: SocketManager?,
    app: CydaTraApp,
) {
    // playbackStartedAt is set to the current time when music is turned on and cleared when it is
    // turned off. Every other music field is carried over by copy.
    val enabled = !roomSettings.backgroundMusic.enabled
    val music = roomSettings.backgroundMusic.copy(enabled = enabled, playbackStartedAt = if (enabled) utcTimestampNow() else null)
    saveRoomSettings(canManageRoom, roomSettings.copy(backgroundMusic = music), scope, currentRoom, socketManager, app)
}

/** Turns the room's scrolling message (the marquee) on or off; room admins only. */
internal fun toggleRoomMarqueeEnabled(
    canManageRoom: Boolean,
    roomSettings: RoomSettings,
    scope: CoroutineScope,
    currentRoom: State<Room?>,
    socketManager: SocketManager?,
    app: CydaTraApp,
) {
    // Only the enabled flag flips; the message text, title and scroll flag stay as they are.
    val message = roomSettings.messageVideo.copy(enabled = !roomSettings.messageVideo.enabled)
    saveRoomSettings(canManageRoom, roomSettings.copy(messageVideo = message), scope, currentRoom, socketManager, app)
}

/** Saves the room's settings and asks for the room again, so the call shows what was saved. */
private fun saveRoomSettings(
    canManageRoom: Boolean,
    settings: RoomSettings,
    scope: CoroutineScope,
    currentRoom: State<Room?>,
    socketManager: SocketManager?,
    app: CydaTraApp,
) {
    // Non-admins, and a screen with no room yet, end here with no request and no message to the
    // user.
    if (!canManageRoom) return
    val room = currentRoom.value ?: return
    scope.launch {
        // With no valid token the save is dropped silently. Any exception from updateRoom is
        // caught by runCatching and only logged, and the room is requested again only after a
        // success.
        val token = app.authRepository.getValidToken() ?: return@launch
        runCatching { app.container.repository.updateRoom(token, room.id, UpdateRoomRequest(settings = settings)) }
            .onSuccess { socketManager?.requestRoomInfo(room.id) }
            .onFailure { Log.e("VideoCallRoomTools", "Saving the room settings failed: ${it.message}") }
    }
}

/** The call's tools: recording, worship bot, marquee, choir controls and (for admins) room management. */
@Composable
internal fun VideoCallToolsRow(
    onRecord: () -> Unit,
    recordingLabel: RecordingLabel,
    onBot: () -> Unit,
    botLabel: BotStatusLabel,
    onMarquee: () -> Unit,
    marqueeLabel: MarqueeLabel,
    onChoirControls: () -> Unit,
    onRoomManagement: (() -> Unit)?,
) {
    // The row scrolls sideways, so every button stays reachable when the buttons are wider than
    // the screen.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each label is called with the button's RowScope, so it draws its own content inside the
        // button.
        OutlinedButton(onClick = onRecord) { recordingLabel(this) }
        OutlinedButton(onClick = onBot) { botLabel(this) }
        OutlinedButton(onClick = onMarquee) { marqueeLabel(this) }
        OutlinedButton(onClick = onChoirControls) { Text("Choir controls") }
        // The screen passes null for non-admins, which leaves this button out entirely.
        if (onRoomManagement != null) OutlinedButton(onClick = onRoomManagement) { Text("Manage room") }
    }
}

/** The room's message over the call, scrolling from right to left when the message asks for it. */
@Composable
internal fun RoomMarquee(message: RoomMessageSetting, modifier: Modifier = Modifier) {
    // The text falls back to the title when the message is blank; if both are blank, nothing is
    // drawn.
    val text = message.message.ifBlank { message.title }
    if (text.isBlank()) return
    val copies = 3
    // Three copies are joined by wide gaps, so the next copy is already on screen as the first
    // slides away.
    val repeatedText = List(copies) { text }.joinToString("          ")
    // This stays 0 until a measured width is written into it. It is handed to
    // MessageInSceneContent together with the text.
    val textWidthPx = remember { mutableStateOf(0) }
    // One copy plus its gap is about a third of the full width. Shifting by span and then
    // restarting at 0 therefore shows the same picture, and the loop has no visible jump.
    val span = textWidthPx.value / copies.toFloat()
    // The text animates only when the message asks to scroll and a width is known. The duration is
    // 12 ms per pixel with a 1000 ms floor: a span of 600 px takes 7200 ms, while a span of 60 px
    // would take 720 ms and is raised to 1000.
    val localX = if (message.scroll && span > 0f) {
        rememberInfiniteTransition(label = "marquee").animateFloat(
            initialValue = 0f,
            targetValue = -span,
            animationSpec = infiniteRepeatable(tween((span * 12).toInt().coerceAtLeast(1000), easing = LinearEasing)),
            label = "marqueeX"
        ).value
    } else 0f
    Box(modifier = modifier.fillMaxWidth().background(Color.Black.copy(alpha = .55f))) {
        MessageInSceneContent(message, repeatedText, text, localX, textWidthPx)()
    }
}
