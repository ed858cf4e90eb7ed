/*
 * Describes a capture route: source, optional target device and sample rate.
 */
package com.cydatra.services

data class MicrophoneProbeRoute(
    val id: String,
    val label: String,
    val source: Int,
    val sourceLabel: String,
    val deviceType: Int?,
    val deviceAddress: String?,
    val sampleRate: Int
)
