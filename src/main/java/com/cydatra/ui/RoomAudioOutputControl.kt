package com.cydatra.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.cydatra.services.AudioOutputRoute
import com.cydatra.ui.components.tvFocusRing

/**
 * The bottom bar's audio output control: a button naming the current route that moves to the
 * next one, and a volume button that shows a 0..1 slider beside it.
 */
@Composable
internal fun RoomAudioOutputControl(
    selectedRoute: AudioOutputRoute,
    volume: Float,
    volumeVisible: Boolean,
    onToggleVolume: () -> Unit,
    onSelectRoute: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        FilledTonalButton(
            onClick = onSelectRoute,
            modifier = Modifier.tvFocusRing(CircleShape)
        ) { Text(selectedRoute.label) }
        IconButton(onClick = onToggleVolume, modifier = Modifier.tvFocusRing(CircleShape)) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Volume", tint = MaterialTheme.colorScheme.onSurface)
        }
        if (volumeVisible) {
            Slider(
                value = volume,
                onValueChange = onVolumeChange,
                modifier = Modifier.width(120.dp).semantics { contentDescription = "Output volume" }
            )
        }
    }
}

@Composable
internal fun MinimizeIconContent() {
    Icon(Icons.Default.PictureInPictureAlt, contentDescription = "Minimize call", tint = MaterialTheme.colorScheme.onTertiary)
}

@Composable
internal fun LeaveIconContent() {
    Icon(Icons.Default.CallEnd, contentDescription = "Leave call", tint = MaterialTheme.colorScheme.onError)
}
