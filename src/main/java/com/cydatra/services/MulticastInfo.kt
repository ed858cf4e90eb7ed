/*
 * Immutable value grouping multicast address, port, room ID and ingest endpoint, compared by
 * value.
 */
package com.cydatra.services

data class MulticastInfo(
    val multicastIp: String,
    val port: Int,
    val roomId: String,
    val ingestHost: String,
    val ingestPort: Int,
    val transport: String = "backend-rtp-multicast",
)
