package com.cydatra.services

/**
 * Private to this file, so only code here can create it.
 */
private data class ProbeSignalLevel(
    val rmsDb: Double,
    val peak: Int,
    val zeroRatio: Double,
)
