package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards each selected message duration unit unchanged to `RoomManagementSheet$lambda$193`.
 */
internal class MessageDurationUnitSelected(private val messageDurationUnit: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(value: String) {
        `RoomManagementSheet$lambda$193`(messageDurationUnit, value)
    }
}
