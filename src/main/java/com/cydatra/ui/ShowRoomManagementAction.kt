/*
 * Click handler that sets the room management flag to true; every call writes the same value.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class ShowRoomManagementAction(
    private val showRoomManagement: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowRoomManagement(showRoomManagement, true)
    }
}
