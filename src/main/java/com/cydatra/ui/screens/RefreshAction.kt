/*
 * Supplies a refresh icon for a row of actions. Composing it emits a circular button with a TV
 * focus ring. A click builds a RefreshRoutesClick from the held diagnostics and states, which runs
 * refreshRoutes. The button is disabled while isRunning is true.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.cydatra.services.AudioInputDiagnostics
import com.cydatra.services.DirectUsbAudioDevice
import com.cydatra.services.DirectUsbAudioDiagnostics
import com.cydatra.services.DirectUsbAudioReading
import com.cydatra.services.MicrophoneProbeReading
import com.cydatra.services.MicrophoneProbeRoute
import com.cydatra.ui.components.tvFocusRing

/**
 * isRunning is a plain value captured at construction, so the enabled state only changes when a
 * new instance is composed with a different value.
 */
internal class RefreshAction(
    private val isRunning: Boolean,
    private val diagnostics: AudioInputDiagnostics,
    private val usbDiagnostics: DirectUsbAudioDiagnostics,
    private val routes: MutableState<List<MicrophoneProbeRoute>>,
    private val usbDevices: MutableState<List<DirectUsbAudioDevice>>,
    private val readings: MutableState<Map<String, MicrophoneProbeReading>>,
    private val usbReadings: MutableState<Map<Int, DirectUsbAudioReading>>,
    private val activeRouteId: MutableState<String?>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(row: RowScope) {
        // A new RefreshRoutesClick is built on each composition, but it holds the same
        // MutableState objects, so the refresh works on the caller's state.
        IconButton(
            onClick = RefreshRoutesClick(
                diagnostics,
                usbDiagnostics,
                routes,
                usbDevices,
                readings,
                usbReadings,
                activeRouteId,
            ),
            enabled = !isRunning,
            modifier = Modifier.tvFocusRing(shape = CircleShape),
        ) {
            // The text is the content description read by accessibility services, since the icon
            // has no visible label.
            Icon(Icons.Default.Refresh, "Refresh mic routes")
        }
    }
}
