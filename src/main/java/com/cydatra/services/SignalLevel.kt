package com.cydatra.services

/**
 * Module-internal type shared by the probes.
 */
internal data class SignalLevel(
    val rmsDb: Double,
    val peak: Int,
    val zeroRatio: Double
)
