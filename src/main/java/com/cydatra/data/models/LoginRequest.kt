package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Sign-in with email and password.
 */
data class LoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
