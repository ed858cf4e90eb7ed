/*
 * Describes one tile: id, label, an optional WebRTC video track, and isLocal and isWorshipBot
 * flags, both false by default.
 */
package com.cydatra.ui

import org.webrtc.VideoTrack

internal data class CallTile(
    val id: String,
    val label: String,
    val videoTrack: VideoTrack?,
    val isLocal: Boolean = false,
    val isWorshipBot: Boolean = false
)
