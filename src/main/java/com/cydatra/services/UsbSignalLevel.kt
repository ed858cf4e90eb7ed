package com.cydatra.services

/**
 * Same fields as SignalLevel but a separate type; values aren't interchangeable.
 */
private data class UsbSignalLevel(
    val rmsDb: Double,
    val peak: Int,
    val zeroRatio: Double
)
