/*
 * Carries a room id, numeric user id, username and string requester id as one value.
 */
package com.cydatra.services

data class TxRequest(
    val roomId: String,
    val userId: Int,
    val username: String,
    val requesterId: String
)
