/*
 * Lays out the trailing items of the call top bar in a row. First comes a circular connection
 * badge, green when connected and the theme error colour otherwise. Then come the about and chat
 * buttons, each with a circular TV focus ring.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cydatra.ui.components.tvFocusRing

@Composable
internal fun RowScope.VideoCallTopBarActions(
    connectionState: Boolean,
    showAboutDialog: MutableState<Boolean>,
    showChat: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.padding(end = 8.dp),
        shape = CircleShape,
        color = if (connectionState) Color(0xFF10B981) else MaterialTheme.colorScheme.error
    ) {
        VideoCallTopBarContent(connectionState)
    }
    // Keying remember on the state object keeps one toggle instance across recompositions. It is
    // rebuilt only when a different MutableState is passed.
    val aboutToggle = remember(showAboutDialog) { VideoCallAboutToggle(showAboutDialog) }
    IconButton(
        onClick = aboutToggle,
        modifier = Modifier.tvFocusRing(shape = CircleShape)
    ) {
        AboutToggleIcon()
    }

    // The same keyed remember applies to the chat toggle.
    val chatToggle = remember(showChat) { VideoCallChatToggle(showChat) }
    IconButton(
        onClick = chatToggle,
        modifier = Modifier.tvFocusRing(shape = CircleShape)
    ) {
        ChatToggleIcon()
    }
}
