package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A Google ID token to exchange for the app's own token.
 */
data class GoogleLoginRequest(
    @SerializedName("idToken") val idToken: String
)
