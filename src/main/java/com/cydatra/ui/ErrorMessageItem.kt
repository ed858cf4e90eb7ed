/*
 * Shows an error message as a lazy-list item, since it extends LazyItemScope, inside a rounded
 * surface using the theme's error container colors.
 */
package com.cydatra.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ErrorMessageItem(message: String) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // ErrorMessageContent supplies the inner layout, and the text picks up onErrorContainer
        // through the surface's contentColor.
        ErrorMessageContent(message)
    }
}
