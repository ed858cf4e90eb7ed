/*
 * Sets the about-dialog flag to true when invoked; it never clears it.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAboutDialogAction(
    private val showAboutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAboutDialog.value = true
    }
}
