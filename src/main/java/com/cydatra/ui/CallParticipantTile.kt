/*
 * Draws one tile of the call grid as a rounded dark box. The box shows either the tile's video,
 * with the room's bulletin settings and the tile's layout position handed to the renderer, or a
 * text fallback. As a RowScope extension it can be called only inside a Row, where the caller's
 * modifier can carry weights.
 */
package com.cydatra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.cydatra.data.models.RoomMediaSetting
import com.cydatra.data.models.RoomSettings
import com.cydatra.domain.webrtc.WebRTCManager
import com.cydatra.ui.components.CompositedVideoRenderer

/**
 * One tile of the call grid: the tile's video when it has a track, otherwise its name and, on the
 * local tile, the microphone state. The name is shown over the video as well.
 */
@Composable
internal fun RowScope.CallParticipantTile(
    tile: CallTile,
    webRTCManager: WebRTCManager,
    micEnabled: Boolean,
    voiceStatusLabel: String,
    voiceStatusColor: Color,
    roomSettings: RoomSettings,
    indexInRoster: Int,
    totalTiles: Int,
    canKick: Boolean,
    onMusicSync: (RoomMediaSetting) -> Unit,
    renderGeneration: Int,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF1F2937)),
        contentAlignment = Alignment.Center
    ) {
        // Read once into a local, so the null check and the renderer use the same track.
        val videoTrack = tile.videoTrack
        if (videoTrack != null) {
            // Mirroring is on only for the local tile. The bulletin switch, text and scroll flag
            // come from messageVideo, and the tile index, tile count and render generation go to
            // the renderer unchanged.
            CompositedVideoRenderer(
                videoTrack = videoTrack,
                modifier = Modifier.fillMaxSize(),
                mirror = tile.isLocal,
                messageEnabled = roomSettings.messageVideo.enabled,
                messageText = roomSettings.messageVideo.message,
                messageScroll = roomSettings.messageVideo.scroll,
                tileIndex = indexInRoster,
                tileCount = totalTiles,
                renderGeneration = renderGeneration
            )
            // Declared after the renderer, so the Box draws the name on top of the video in the
            // bottom-left corner.
            Text(
                tile.label,
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge
            )
        } else {
            // Emitted before the Column, so the player fills the tile beneath the name. It
            // receives the room's backgroundMusic and reports back through onMusicSync.
            if (tile.isWorshipBot) WorshipBotPlayer(roomSettings.backgroundMusic, onMusicSync, Modifier.fillMaxSize())
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(tile.label, color = Color.White, style = MaterialTheme.typography.titleMedium)
                // The microphone icon and the voice status appear only on the local tile; remote
                // tiles show just the name.
                if (tile.isLocal) {
                    // No content description is set, so the status label below is the only text
                    // for this state.
                    Icon(
                        if (micEnabled) Icons.Default.Mic else Icons.Default.MicOff,
                        contentDescription = null,
                        tint = voiceStatusColor
                    )
                    Text(voiceStatusLabel, color = voiceStatusColor, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
