package com.cydatra.services

/**
 * Internal to the module, shared by the probes that create it.
 */
internal data class ProbeSignalLevel(
    val rmsDb: Double,
    val peak: Int,
    val zeroRatio: Double,
)
