/*
 * Row content for a bot status control: an 18 dp music-note icon, a 6 dp gap, then on/off text
 * taken from a flag fixed at construction.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BotStatusLabel(
    private val roomMusicActive: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Filled.MusicNote, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // The flag is a plain Boolean, not state, so the text changes only when a new label is
        // built with a different value.
        Text(if (roomMusicActive) "Bot On" else "Bot Off")
    }
}
