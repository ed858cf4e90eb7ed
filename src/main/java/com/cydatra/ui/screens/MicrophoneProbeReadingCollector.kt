/*
 * Suspending callback that stores each probe reading in shared state, keyed by its route's id.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState
import com.cydatra.services.MicrophoneProbeReading
import com.cydatra.services.MicrophoneProbeRoute

internal class MicrophoneProbeReadingCollector(
    private val route: MicrophoneProbeRoute,
    private val readings: MutableState<Map<String, MicrophoneProbeReading>>
) : suspend (MicrophoneProbeReading) -> Unit {
    override suspend fun invoke(value: MicrophoneProbeReading) {
        // Assigning a new map makes the change observable, and a newer reading replaces the older
        // one for this id.
        readings.value = readings.value + (route.id to value)
    }
}
