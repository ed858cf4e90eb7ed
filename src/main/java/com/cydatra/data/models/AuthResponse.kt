package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user; token is present on sign-in and registration, absent when only the user is
 * looked up.
 */
data class AuthResponse(
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: User
)
