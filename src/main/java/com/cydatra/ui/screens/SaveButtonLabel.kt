/*
 * Composable button label that reads the shared saving flag during composition, so the text
 * switches to a progress label while the flag is true.
 */
package com.cydatra.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(
    private val saving: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (saving.value) "Saving..." else "Update Password")
    }
}
