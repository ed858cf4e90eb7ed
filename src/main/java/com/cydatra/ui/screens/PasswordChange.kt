/*
 * Changes the signed-in user's password through the API while updating the dialog's saving flag
 * and message text.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import com.cydatra.data.api.RetrofitClient
import com.cydatra.data.models.ChangePasswordRequest

/**
 * Sends the password change the settings dialog sends: a blank current password goes as null, the
 * fields are cleared only on success, and the server's message replaces the default text.
 */
internal suspend fun submitPasswordChange(
    app: CydaTraApp,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    saving.value = true
    message.value = ""
    val token = app.authRepository.getValidToken()
    // Without a valid token, no request is sent and the user is asked to sign in again.
    if (token == null) {
        message.value = "Please sign in again."
        saving.value = false
        return
    }
    // Only the current and new passwords are sent; confirmPassword is just cleared on success.
    val response = RetrofitClient.apiService.changePassword(
        "Bearer $token",
        ChangePasswordRequest(currentPassword = currentPassword.value.ifBlank { null }, newPassword = newPassword.value)
    )
    message.value = if (response.isSuccessful) {
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        // A successful reply with no body or no message still reports success with the default
        // text.
        response.body()?.message ?: "Password updated."
    } else {
        "Could not update password."
    }
    saving.value = false
}
