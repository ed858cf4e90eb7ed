/*
 * Builds the sign-in screen and its two sign-in paths, which share the screen's loading and error
 * states. Email and password go through submitLogin to the auth repository. The Google button gets
 * an ID token from the credential manager and passes it to exchangeGoogleToken. Either path sets
 * isLoading while it runs, which disables both sign-in buttons, clears any earlier error first and
 * calls onLoggedIn only on success.
 */
package com.cydatra.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.cydatra.CydaTraApp
import com.cydatra.R
import com.cydatra.ui.components.tvFocusRing
import com.cydatra.ui.components.tvTextInputFocus
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val TAG = "LoginScreen"

@Composable
fun LoginScreen(onRegister: () -> Unit, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    // The application object must be CydaTraApp, or this cast throws; it supplies the auth
    // repository.
    val app = context.applicationContext as CydaTraApp
    // Sign-ins are launched in this scope, so they are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // Empty while there is nothing to report.
    val errorMessage = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Thousand Tongues", style = MaterialTheme.typography.headlineMedium)
        AuthTextField(email, "Email", KeyboardType.Email)
        AuthTextField(password, "Password", KeyboardType.Password)
        if (errorMessage.value.isNotEmpty()) {
            Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
        }
        // Disabled while a sign-in runs, so a second one cannot start on top of it.
        Button(
            onClick = LoginSubmitAction(scope, isLoading, email, password, app, errorMessage, onLoggedIn),
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth().tvFocusRing(RoundedCornerShape(16.dp)),
        ) {
            Text(if (isLoading.value) "Signing in..." else "Sign In")
        }
        OutlinedButton(
            onClick = { signInWithGoogle(context, scope, app, isLoading, errorMessage, onLoggedIn) },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth().tvFocusRing(RoundedCornerShape(16.dp)),
        ) {
            Text("Sign in with Google")
        }
        TextButton(onClick = onRegister, modifier = Modifier.tvFocusRing(RoundedCornerShape(12.dp))) {
            Text("No account yet? Register")
        }
    }
}

/** A one-line form field; a Password field hides what is typed. */
@Composable
internal fun AuthTextField(state: MutableState<String>, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().tvTextInputFocus(RoundedCornerShape(4.dp)),
    )
}

/** Signs in with the email and password as they are now; the server's error is shown on failure. */
internal fun submitLogin(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    app: CydaTraApp,
    errorMessage: MutableState<String>,
    onLoginSuccess: () -> Unit,
) {
    scope.launch {
        isLoading.value = true
        // Clearing first means a retry never shows the message from the attempt before.
        errorMessage.value = ""
        val result = app.authRepository.login(email.value, password.value)
        // Reset before the outcome is handled, so the buttons are enabled again after a failure.
        isLoading.value = false
        result.onSuccess { onLoginSuccess() }
        // An exception without a message still shows a generic line, so the error text is never
        // left empty after a failure.
        result.onFailure { errorMessage.value = it.message ?: "Sign-in failed" }
    }
}

/**
 * Asks the device's credential provider for a Google ID token (any account, not only those that
 * signed in before) and exchanges it for the app's own session.
 */
private fun signInWithGoogle(
    context: Context,
    scope: CoroutineScope,
    app: CydaTraApp,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    onLoggedIn: () -> Unit,
) {
    scope.launch {
        isLoading.value = true
        errorMessage.value = ""
        val idToken = try {
            // The server client id is read from resources; the ID token is issued for that client.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(context.getString(R.string.google_server_client_id))
                .setFilterByAuthorizedAccounts(false)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val credential = CredentialManager.create(context).getCredential(context, request).credential
            // Credential data that is not a Google ID token makes createFrom throw, and the
            // general catch below reports it.
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (error: CancellationException) {
            // Cancellation of the scope is passed on rather than shown as a sign-in error;
            // otherwise the general catch below would take it.
            throw error
        } catch (error: Exception) {
            isLoading.value = false
            SentryLogcatAdapter.w(TAG, "Google sign-in did not return an ID token", error)
            // Shows the provider's message when there is one, and a generic line otherwise.
            errorMessage.value = error.message ?: "Google sign-in failed"
            // Leaves the coroutine without exchanging anything; isLoading was reset just above.
            return@launch
        }
        // isLoading is still true here; exchangeGoogleToken receives it, the error state and this
        // file's tag.
        exchangeGoogleToken(app, idToken, isLoading, TAG, onLoggedIn, errorMessage)
    }
}
