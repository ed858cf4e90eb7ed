/*
 * Holds one microphone probe result, keyed by routeId.
 */
package com.cydatra.services

data class MicrophoneProbeReading(
    val routeId: String,
    val status: String,
    val rmsDb: Double = -120.0,
    val peak: Int = 0,
    val zeroRatio: Double = 1.0,
    val reads: Int = 0,
    val failures: Int = 0,
    val routedDevice: String = "unknown",
    val note: String = ""
) {
    /**
     * Same clamped -80..0 dB scale: -20 gives 0.75, the -120 default gives 0.
     */
    val level: Float
        get() = ((rmsDb + 80.0) / 80.0).coerceIn(0.0, 1.0).toFloat()
}
