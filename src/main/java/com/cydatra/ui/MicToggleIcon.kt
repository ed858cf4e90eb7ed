/*
 * Draws the mic icon, whose shape and tint depend only on micEnabled, while the spoken label gives
 * admin muting priority.
 */
package com.cydatra.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun MicToggleIcon(
    micEnabled: Boolean,
    isAdminMuted: Boolean,
) {
    Icon(
        if (micEnabled) Icons.Default.Mic else Icons.Default.MicOff,
        contentDescription = when {
            // This case is checked first, so an admin-muted user gets this label even when
            // micEnabled is true.
            isAdminMuted -> "Room admin muted your microphone"
            micEnabled -> "Mute microphone"
            else -> "Unmute microphone"
        },
        tint = if (micEnabled) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onError
    )
}
