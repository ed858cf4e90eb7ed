package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A new account.
 */
data class RegisterRequest(
    @SerializedName("username") val username: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
