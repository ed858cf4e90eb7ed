/*
 * Gives every screen one theme entry point that passes its content straight to MaterialTheme.
 */
package com.cydatra.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's theme: Material 3 with its default light colours, type and shapes. */
@Composable
fun CydaTraTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
