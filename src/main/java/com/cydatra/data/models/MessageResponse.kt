package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A plain answer of the backend; message may be absent.
 */
data class MessageResponse(
    @SerializedName("message") val message: String? = null
)
