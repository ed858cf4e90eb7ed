/*
 * Sets the create-room dialog flag to true when invoked; it never clears it.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

private class ShowCreateRoomDialogAction(
    private val showCreateRoomDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateRoomDialog.value = true
    }
}
