package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards the selected mode string, unchecked, to `RoomManagementSheet$lambda$187`.
 */
internal class MessageDurationModeSelected(private val messageDurationMode: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(value: String) {
        `RoomManagementSheet$lambda$187`(messageDurationMode, value)
    }
}
