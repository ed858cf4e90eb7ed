/*
 * Shows a password-change dialog whose visibility is driven by a boolean state the caller owns.
 * Dismissing it or pressing Close only sets that flag to false.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
private fun UserSettingsDialog(
    show: MutableState<Boolean>,
    accessToken: State<String>
) {
    // Returning early takes the remembered fields below out of composition while the dialog is
    // hidden, so each reopening starts with empty fields and no error or message.
    if (!show.value) return
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {},
        title = { Text("Change Password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each field writes every keystroke straight back into its own state, and that
                // state change recomposes the field with the new text.
                OutlinedTextField(currentPassword.value, { currentPassword.value = it }, label = { Text("Current password") })
                OutlinedTextField(newPassword.value, { newPassword.value = it }, label = { Text("New password") })
                OutlinedTextField(confirmPassword.value, { confirmPassword.value = it }, label = { Text("Confirm new password") })
                // A line of text shows only while its state is non-null, and an error uses the
                // theme's error colour.
                if (error.value != null) Text(error.value!!, color = MaterialTheme.colorScheme.error)
                if (message.value != null) Text(message.value!!)
            }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("Close") } }
    )
}
