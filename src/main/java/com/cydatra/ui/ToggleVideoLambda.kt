/*
 * Click handler that delegates straight to WebRTCManager.toggleVideo.
 */
package com.cydatra.ui

import com.cydatra.domain.webrtc.WebRTCManager

private class ToggleVideoLambda(
    private val webRTCManager: WebRTCManager,
) : () -> Unit {
    override fun invoke() = webRTCManager.toggleVideo()
}
