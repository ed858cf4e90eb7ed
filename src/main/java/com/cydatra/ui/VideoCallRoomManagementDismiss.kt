package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Hides the panel by clearing the flag. Calling it again changes nothing.
 */
internal class VideoCallRoomManagementDismiss(
    private val showRoomManagement: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRoomManagement.value = false
    }
}
