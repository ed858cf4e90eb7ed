package com.cydatra.services

/** A concrete audio-record configuration to try as a microphone input. */
internal data class AudioInputCandidate(
    val source: Int,
    val deviceType: Int?,
    val deviceAddress: String?,
    val sampleRate: Int,
    val label: String,
)
