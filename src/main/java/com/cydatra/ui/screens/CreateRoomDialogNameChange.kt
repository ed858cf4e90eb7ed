/*
 * Sets the shared room name state to each new text value it receives.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

private class CreateRoomDialogNameChange(
    private val roomName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        roomName.value = value
    }
}
