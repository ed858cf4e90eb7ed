package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * User model
 */
data class User(
    @SerializedName("id")
    val id: String,

    @SerializedName("displayName")
    val username: String,

    @SerializedName("email")
    val email: String
)
