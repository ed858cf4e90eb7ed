package com.cydatra.services

import java.util.Locale

/** Human-readable dBFS string for a probe reading, e.g. "-42.1 dBFS". */
fun MicrophoneProbeReading.formattedRms(): String = "%.1f dBFS".format(Locale.US, rmsDb)

/** Zeros as a percentage, e.g. "82% zero". */
fun MicrophoneProbeReading.formattedZeros(): String = "%.0f%% zero".format(Locale.US, zeroRatio * 100)
