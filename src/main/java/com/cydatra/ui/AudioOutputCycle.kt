/*
 * Moves the audio output to the next available route on each call and wraps around at the end,
 * then writes the choice to both the room manager and the shared Compose state.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

import com.cydatra.services.AudioOutputRoute
import com.cydatra.services.MulticastRoomManager

internal class AudioOutputCycle(
    private val multicastRoomManager: MulticastRoomManager?,
    private val audioOutputRoute: MutableState<AudioOutputRoute>,
) : () -> Unit {
    override fun invoke() {
        // Cycle through available routes
        val routes = multicastRoomManager?.getAvailableOutputRoutes()?.takeIf { it.isNotEmpty() }
            ?: listOf(AudioOutputRoute.SPEAKER)
        // If the current route is not in the list, it counts as index 0. With routes [A, B], the
        // next route is then B.
        val currentIndex = routes.indexOf(audioOutputRoute.value).takeIf { it >= 0 } ?: 0
        val nextIndex = (currentIndex + 1) % routes.size
        val nextRoute = routes[nextIndex]
        
        multicastRoomManager?.setOutputRoute(nextRoute)
        audioOutputRoute.value = nextRoute
    }
}
