/*
 * Validates a registration form kept in Compose state and, when it passes, calls the auth
 * repository's register in a coroutine. Because an instance is a no-argument function, it can
 * serve directly as a click handler.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RegisterSubmit(
    private val username: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val app: CydaTraApp,
    private val onRegisterSuccess: () -> Unit,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // Both checks run before launching, so a rejected form never sets isLoading or reaches the
        // repository.
        if (password.value != confirmPassword.value) {
            errorMessage.value = "Passwords do not match"
            return
        }
        // Five characters, such as "abc12", fail; six pass.
        if (password.value.length < 6) {
            errorMessage.value = "Password must be at least 6 characters"
            return
        }
        scope.launch {
            isLoading.value = true
            errorMessage.value = null
            val result = app.authRepository.register(
                username.value,
                email.value,
                password.value
            )
            // Cleared before branching, so loading ends on success and failure alike.
            isLoading.value = false
            result.onSuccess { onRegisterSuccess() }
            result.onFailure { errorMessage.value = it.message ?: "Registration failed" }
        }
    }
}
