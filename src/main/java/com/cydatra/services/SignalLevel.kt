package com.cydatra.services

/**
 * File-private type: only code in this file can reference it.
 */
private data class SignalLevel(
    val rmsDb: Double,
    val peak: Int,
    val zeroRatio: Double
)
