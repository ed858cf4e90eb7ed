/*
 * Checks that the new password matches its confirmation on the calling thread, then passes the
 * shared form state to submitPasswordChange in a coroutine on the given scope.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PasswordSubmitAction(
    private val scope: CoroutineScope,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val message: MutableState<String>,
    private val app: CydaTraApp,
    private val saving: MutableState<Boolean>,
    private val currentPassword: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // On a mismatch, only the message is set and no coroutine starts.
        if (newPassword.value != confirmPassword.value) {
            message.value = "New password and confirmation do not match."
            return
        }
        scope.launch {
            submitPasswordChange(app, saving, message, currentPassword, newPassword, confirmPassword)
        }
    }
}
