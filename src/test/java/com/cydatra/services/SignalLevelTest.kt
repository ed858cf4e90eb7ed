/*
 * Checks how calculateSignalLevel decodes samples and where its silence floor lies. In 8-bit
 * input, 128 is zero and samples scale by 256. The byte 0 gives (0-128)*256 = -32768, so the peak
 * is 32768, and three bytes of four at 128 give a zeroRatio of 0.75. Buffers that hold no whole
 * 16-bit sample read as -120 dBFS.
 */
package com.cydatra.services

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalLevelTest {
    @Test
    fun sixteenBitIsLittleEndianAndIgnoresTheOddByte() {
        // 0x4000 = 16384 twice, then a stray byte: rms 16384/32767 ≈ -6.02 dBFS.
        val level = calculateSignalLevel(byteArrayOf(0x00, 0x40, 0x00, 0x40, 0x7f), 16)
        assertEquals(16384, level.peak)
        assertEquals(-6.02, level.rmsDb, 0.01)
        assertEquals(0.0, level.zeroRatio, 0.0)
    }

    @Test
    fun eightBitIsUnsignedAroundOneHundredTwentyEight() {
        val level = calculateSignalLevel(byteArrayOf(0, 128.toByte(), 128.toByte(), 128.toByte()), 8)
        assertEquals(32768, level.peak)
        assertEquals(0.75, level.zeroRatio, 0.0)
    }

    @Test
    fun emptyAndSingleByteBuffersReadAsSilence() {
        for (buffer in listOf(ByteArray(0), byteArrayOf(5))) {
            val level = calculateSignalLevel(buffer, 16)
            assertEquals(-120.0, level.rmsDb, 0.0)
            assertEquals(0, level.peak)
            assertEquals(1.0, level.zeroRatio, 0.0)
        }
    }
}
