package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards each scroll toggle value, unfiltered, to `RoomManagementSheet$lambda$184`.
 */
internal class MessageScrollToggle(private val messageScroll: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        `RoomManagementSheet$lambda$184`(messageScroll, value)
    }
}
