package com.cydatra.ui

import androidx.compose.runtime.MutableState
import com.cydatra.services.AudioOutputRoute
import com.cydatra.services.MulticastRoomManager

/**
 * A current route missing from the list counts as index 0, so the second route is picked; with one
 * route the pick stays the same.
 */
internal class CycleAudioOutputRouteAction(
    private val multicastRoomManager: MulticastRoomManager?,
    private val state: MutableState<AudioOutputRoute>,
) : () -> Unit {
    override fun invoke() {
        // Falls back to the speaker when no routes are reported
        val routes = multicastRoomManager?.getAvailableOutputRoutes()?.ifEmpty {
            listOf(AudioOutputRoute.SPEAKER)
        } ?: listOf(AudioOutputRoute.SPEAKER)
        // Advance to the route after the current one, wrapping around
        val nextRoute = routes[((routes.indexOf(readAudioOutputRoute(state))
            .takeIf { it >= 0 } ?: 0) + 1) % routes.size]
        multicastRoomManager?.setOutputRoute(nextRoute)
        // The UI state updates even when no manager exists.
        writeAudioOutputRoute(state, nextRoute)
    }
}
