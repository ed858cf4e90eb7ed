package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A peer in the current room as the socket's presence events report it.
 */
data class Participant(
    @SerializedName("userId") val userId: String,
    @SerializedName("username") val username: String,
    @SerializedName("countryCode") val countryCode: String = "",
    @SerializedName("mutedByAdmin") val mutedByAdmin: Boolean = false
)
