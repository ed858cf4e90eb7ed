/*
 * Hosts a CompositedVideoRendererView inside Compose and feeds it frames from a WebRTC VideoTrack.
 * The factory builds and configures the view, then subscribes it as a sink; update re-applies the
 * same settings on every recomposition; onRelease unsubscribes the view and releases it.
 */
package com.cydatra.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack

@Composable
fun CompositedVideoRenderer(videoTrack: VideoTrack, modifier: Modifier = Modifier, scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL, mirror: Boolean = false, renderAlpha: Float = 1f, messageEnabled: Boolean = false, messageText: String = "", messageScroll: Boolean = true, tileIndex: Int = 0, tileCount: Int = 1, renderGeneration: Int = 0) {
    // Changing the track or bumping renderGeneration discards the current view, running onRelease,
    // and builds a fresh one through the factory.
    key(videoTrack, renderGeneration) {
        AndroidView(
            factory = { context ->
                CompositedVideoRendererView(context).apply {
                    setScalingType(scalingType)
                    setMirror(mirror)
                    setVideoAlpha(renderAlpha)
                    setRoomMessage(messageEnabled, messageText, messageScroll, tileIndex, tileCount)
                    // Subscribed last, so the first frames already use the configured scaling,
                    // mirroring, alpha and message.
                    videoTrack.addSink(this)
                }
            },
            modifier = modifier,
            update = { renderer ->
                renderer.setScalingType(scalingType)
                renderer.setMirror(mirror)
                renderer.setVideoAlpha(renderAlpha)
                renderer.setRoomMessage(messageEnabled, messageText, messageScroll, tileIndex, tileCount)
            },
            onRelease = { renderer ->
                runCatching { videoTrack.removeSink(renderer) }
                renderer.release()
            }
        )
    }
}
