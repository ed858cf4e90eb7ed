/*
 * Click handler that opens room management by setting its shared flag to true.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class ShowRoomManagementLambda(
    private val showRoomManagementState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRoomManagementState.value = true
    }
}
