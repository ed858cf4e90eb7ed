/*
 * Supplies small pieces of a video call's top bar: the status pill text, two click handlers that
 * flip a shared MutableState, and the icons that go with them. The handlers are classes
 * implementing () -> Unit, so an instance can be passed straight to an onClick parameter and holds
 * only the state it flips.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The text of the top bar's status pill. */
@Composable
internal fun VideoCallTopBarContent(connectionState: Boolean) {
    Text(
        text = if (connectionState) "Connected" else "Disconnected",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium
    )
}

/** Shows or hides the about dialog. */
internal class VideoCallAboutToggle(private val showAboutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Each call inverts the current value, so two clicks restore the state; nothing else here
        // resets it.
        showAboutDialog.value = !showAboutDialog.value
    }
}

@Composable
internal fun AboutToggleIcon() {
    Icon(Icons.Default.Info, contentDescription = "About")
}

/** Shows or hides the chat panel. */
internal class VideoCallChatToggle(private val showChat: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showChat.value = !showChat.value
    }
}

@Composable
internal fun ChatToggleIcon() {
    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = "Chat")
}
