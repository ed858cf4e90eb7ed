/*
 * Holds rmsDb, an integer peak and a zeroRatio together as one value.
 */
package com.cydatra.services

internal data class UsbSignalLevel(
    val rmsDb: Double,
    val peak: Int,
    val zeroRatio: Double
)
