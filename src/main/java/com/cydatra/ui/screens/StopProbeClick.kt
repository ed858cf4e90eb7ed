/*
 * Wraps stopProbe as a click callback that passes the held probe job and active route states on
 * each invoke.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class StopProbeClick(
    private val probeJob: MutableState<Job?>,
    private val activeRouteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        stopProbe(probeJob, activeRouteId)
    }
}
