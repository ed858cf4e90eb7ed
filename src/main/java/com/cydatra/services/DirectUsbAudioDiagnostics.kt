package com.cydatra.services

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/** Computes a PCM level for one chunk. 16-bit PCM is assembled little-endian. */
internal fun calculateSignalLevel(buffer: ByteArray, bitResolution: Int): UsbSignalLevel {
    // Empty input reads as silence: -120 dB floor, peak 0, every sample zero.
    if (buffer.isEmpty()) return UsbSignalLevel(-120.0, 0, 1.0)
    var sumSquares = 0.0
    var peak = 0
    var zeros = 0

    if (bitResolution == 8) {
        for (value in buffer) {
            // 8-bit PCM is unsigned with 128 as zero. Peak is scaled by 256 into the 16-bit range,
            // e.g. byte 0 gives -128 and peak 32768.
            val signed = (value.toInt() and 0xFF) - 128
            val scaledPeak = Math.abs(signed) * 256
            peak = max(peak, scaledPeak)
            if (signed == 0) zeros++
            sumSquares += signed.toDouble() * signed.toDouble()
        }
        val rms = sqrt(sumSquares / buffer.size) / 128.0
        val db = if (rms > 0.0) 20.0 * log10(rms) else -120.0
        return UsbSignalLevel(db, peak, zeros.toDouble() / buffer.size)
    }

    // An odd trailing byte is ignored.
    val sampleCount = buffer.size / 2
    if (sampleCount == 0) return UsbSignalLevel(-120.0, 0, 1.0)
    for (index in 0 until sampleCount) {
        // toShort() sign-extends the high byte, e.g. bytes 0x00, 0x80 give -32768.
        val sample = (
            (buffer[index * 2].toInt() and 0xFF) or
                (buffer[index * 2 + 1].toInt() shl 8)
            ).toShort()
        val magnitude = Math.abs(sample.toInt())
        peak = max(peak, magnitude)
        if (sample.toInt() == 0) zeros++
        sumSquares += sample.toDouble() * sample.toDouble()
    }
    // Normalised to full scale, so rms 0.1 gives -20 dBFS.
    val rms = sqrt(sumSquares / sampleCount) / Short.MAX_VALUE.toDouble()
    val db = if (rms > 0.0) 20.0 * log10(rms) else -120.0
    return UsbSignalLevel(db, peak, zeros.toDouble() / sampleCount)
}
