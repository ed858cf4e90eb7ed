/*
 * Turns startProbeAll into a no-argument click callback. It stores the permission launcher, scope,
 * states and diagnostics, and forwards them in the same order on every invoke.
 */
package com.cydatra.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.cydatra.services.AudioInputDiagnostics
import com.cydatra.services.MicrophoneProbeReading
import com.cydatra.services.MicrophoneProbeRoute

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * States are held by reference, so startProbeAll reads the permission flag, routes and probe job
 * as they stand when the button is clicked.
 */
internal class StartProbeAllClick(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val hasPermission: MutableState<Boolean>,
    private val probeJob: MutableState<Job?>,
    private val activeRouteId: MutableState<String?>,
    private val readings: MutableState<Map<String, MicrophoneProbeReading>>,
    private val routes: MutableState<List<MicrophoneProbeRoute>>,
    private val diagnostics: AudioInputDiagnostics
) : () -> Unit {
    /**
     * The launcher takes a String and reports a Boolean result, which lets startProbeAll request a
     * permission from inside the click.
     */
    override fun invoke() {
        startProbeAll(
            permissionLauncher,
            scope,
            hasPermission,
            probeJob,
            activeRouteId,
            readings,
            routes,
            diagnostics
        )
    }
}
