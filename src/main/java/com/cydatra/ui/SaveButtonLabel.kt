/*
 * Save button label whose text follows the shared saving flag.
 */
package com.cydatra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(private val saving: MutableState<Boolean>) {
    /**
     * As a RowScope extension, it can only be called inside a row scope, such as a button's
     * content.
     */
    @Composable
    fun RowScope.Label() {
        // Shows "Saving..." whenever the saving state holds true.
        Text(if (saving.value) "Saving..." else "Save Room")
    }
}
