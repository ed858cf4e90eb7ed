package com.cydatra.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The call while minimized: a small card that keeps the call running until it is expanded. */
@Composable
internal fun MinimizedCallContent(
    roomName: String,
    participantCount: Int,
    onExpand: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
        Surface(tonalElevation = 8.dp, shape = MaterialTheme.shapes.large) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(roomName, style = MaterialTheme.typography.titleMedium)
                Text("In call · $participantCount", style = MaterialTheme.typography.bodySmall)
                FilledTonalButton(onClick = onExpand) {
                    Icon(Icons.Default.OpenInFull, contentDescription = null)
                    Text("Expand call", modifier = Modifier.padding(start = 6.dp))
                }
            }
        }
    }
}
