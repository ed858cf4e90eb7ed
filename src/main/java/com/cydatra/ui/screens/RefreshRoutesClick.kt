/*
 * Adapts refreshRoutes into a no-argument click callback. It holds the two diagnostics services
 * and five states as fields and passes them through unchanged on each invoke.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

import com.cydatra.services.AudioInputDiagnostics
import com.cydatra.services.DirectUsbAudioDevice
import com.cydatra.services.DirectUsbAudioDiagnostics
import com.cydatra.services.DirectUsbAudioReading
import com.cydatra.services.MicrophoneProbeReading
import com.cydatra.services.MicrophoneProbeRoute

/**
 * Holding MutableState references rather than their values means refreshRoutes sees the current
 * routes, devices and readings at click time, not those present when the object was built.
 */
internal class RefreshRoutesClick(
    private val diagnostics: AudioInputDiagnostics,
    private val usbDiagnostics: DirectUsbAudioDiagnostics,
    private val routes: MutableState<List<MicrophoneProbeRoute>>,
    private val usbDevices: MutableState<List<DirectUsbAudioDevice>>,
    private val readings: MutableState<Map<String, MicrophoneProbeReading>>,
    private val usbReadings: MutableState<Map<Int, DirectUsbAudioReading>>,
    private val activeRouteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Each click repeats the full call, and nothing is kept between clicks.
        refreshRoutes(
            diagnostics,
            usbDiagnostics,
            routes,
            usbDevices,
            readings,
            usbReadings,
            activeRouteId
        )
    }
}
