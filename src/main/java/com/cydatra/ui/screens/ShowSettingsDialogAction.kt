/*
 * Sets the settings-dialog flag to true when invoked; it never clears it.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowSettingsDialogAction(
    private val showSettingsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsDialog.value = true
    }
}
