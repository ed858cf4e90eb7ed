package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * One chat line of the current call; timestamp is epoch milliseconds.
 */
data class ChatMessage(
    @SerializedName("senderId") val senderId: String,
    @SerializedName("senderName") val senderName: String,
    @SerializedName("message") val message: String,
    @SerializedName("timestamp") val timestamp: Long
)
