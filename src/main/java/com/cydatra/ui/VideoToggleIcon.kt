/*
 * Shows a camera-on or camera-off icon with onPrimary or onError tint. Reading the State inside
 * the composable makes it redraw when the value changes, and the label stays the same in both
 * cases.
 */
package com.cydatra.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun VideoToggleIcon(localVideoEnabled: State<Boolean>) {
    Icon(
        if (localVideoEnabled.value) Icons.Default.Videocam else Icons.Default.VideocamOff,
        contentDescription = "Toggle Camera",
        tint = if (localVideoEnabled.value) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onError
    )
}
