/*
 * Shows a modal dialog titled About with one line of text; the OK button, a back press and a tap
 * outside all close it through the single onDismiss callback.
 */
package com.cydatra.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.padding(horizontal = 8.dp)) { Text("OK") }
        },
        title = { Text("About") },
        text = { Text("Thousand Tongues") }
    )
}
