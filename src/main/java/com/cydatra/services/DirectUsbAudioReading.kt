/*
 * Holds one USB audio measurement and derives a 0–1 meter level from rmsDb.
 */
package com.cydatra.services

data class DirectUsbAudioReading(
    val deviceId: Int,
    val status: String,
    val rmsDb: Double = -120.0,
    val peak: Int = 0,
    val zeroRatio: Double = 1.0,
    val callbacks: Int = 0,
    val bytes: Long = 0,
    val sampleRate: Int = -1,
    val channels: Int = -1,
    val bits: Int = -1,
    val note: String = ""
) {
    /**
     * -80..0 dB maps linearly onto 0..1, clamped; -40 gives 0.5.
     */
    val level: Float
        get() = ((rmsDb + 80.0) / 80.0).coerceIn(0.0, 1.0).toFloat()
}
