package com.cydatra.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.cydatra.services.DirectUsbAudioDiagnostics

import kotlinx.coroutines.Job

// Stops any running probe and releases the USB diagnostics when the screen leaves composition.
class MicrophoneTestDisposable(
    private val usbDiagnostics: DirectUsbAudioDiagnostics,
    private val probeJob: MutableState<Job?>,
    private val activeRouteId: MutableState<String?>
) : DisposableEffectResult {
    /**
     * Stops the probe before closing the USB diagnostics; keep that order if more teardown is
     * added.
     */
    override fun dispose() {
        stopProbe(probeJob, activeRouteId)
        usbDiagnostics.close()
    }
}
