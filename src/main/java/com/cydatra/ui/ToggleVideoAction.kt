/*
 * Forwards a video toggle request to the WebRTC manager on each call.
 */
package com.cydatra.ui

import com.cydatra.domain.webrtc.WebRTCManager

internal class ToggleVideoAction(
    private val webRTCManager: WebRTCManager,
) : () -> Unit {
    override fun invoke() {
        webRTCManager.toggleVideo()
    }
}
