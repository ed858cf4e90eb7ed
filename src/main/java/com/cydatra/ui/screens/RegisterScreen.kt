/*
 * Builds the account registration form: username, email, password and confirmation fields, an
 * error line and a Register button. The button's handler, RegisterSubmit, gets every field's
 * state, the loading and error states, the app and onRegistered.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cydatra.CydaTraApp
import com.cydatra.ui.components.tvFocusRing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(onBack: () -> Unit, onRegistered: () -> Unit) {
    // The application object must be CydaTraApp, or this cast throws.
    val app = LocalContext.current.applicationContext as CydaTraApp
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // Null means no error; an empty string here would still show an empty error line.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The top bar's back button calls onBack. Inside, the Scaffold padding is applied before the
    // scroll so the fields scroll between the bars, and the 24 dp padding inside it scrolls with
    // them.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Create Account") }, navigationIcon = { BackButton(onBack)() }) }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AuthTextField(username, "Username")
            AuthTextField(email, "Email", KeyboardType.Email)
            AuthTextField(password, "Password", KeyboardType.Password)
            AuthTextField(confirmPassword, "Confirm password", KeyboardType.Password)
            errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while loading, so a second registration cannot start before the first one
            // ends.
            Button(
                onClick = RegisterSubmit(username, email, password, confirmPassword, isLoading, errorMessage, app, onRegistered, scope),
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth().tvFocusRing(RoundedCornerShape(16.dp)),
            ) {
                Text(if (isLoading.value) "Creating account..." else "Register")
            }
        }
    }
}
