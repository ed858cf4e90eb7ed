/*
 * Sends a Google ID token to the app's auth repository and reports the result to the caller
 * through the shared loading and error states.
 */
package com.cydatra.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.cydatra.CydaTraApp
import io.sentry.android.core.SentryLogcatAdapter

suspend fun exchangeGoogleToken(
    app: CydaTraApp,
    idToken: String,
    isLoading: MutableState<Boolean>,
    logTag: String,
    onLoginSuccess: () -> Unit,
    errorMessage: MutableState<String>,
) {
    app.authRepository.loginWithGoogle(idToken)
        .onSuccess {
            // Both branches clear the loading flag first, so it resets whichever way the exchange
            // ends.
            isLoading.value = false
            Log.i(logTag, "Google sign-in token exchange succeeded")
            onLoginSuccess()
        }
        .onFailure { error ->
            isLoading.value = false
            SentryLogcatAdapter.w(logTag, "Google sign-in token exchange failed", error)
            // Uses a fixed message when the error has none, because the error state holds a
            // non-null String.
            errorMessage.value = error.message ?: "Google sign-in failed"
        }
}
