/*
 * JSON body of a password change; Gson omits a null currentPassword.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("currentPassword") val currentPassword: String?,
    @SerializedName("newPassword") val newPassword: String
)
