/*
 * Bundles the login form's scope, states and callback into a no-argument function object that UI
 * code can pass anywhere a callback is expected.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val app: CydaTraApp,
    private val errorMessage: MutableState<String>,
    private val onLoginSuccess: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same held state objects to submitLogin, so it reads their values at
        // the time of the call.
        submitLogin(scope, isLoading, email, password, app, errorMessage, onLoginSuccess)
    }
}
