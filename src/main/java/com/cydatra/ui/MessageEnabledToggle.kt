package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Passes each toggle value with its state holder to `RoomManagementSheet$lambda$175`.
 */
internal class MessageEnabledToggle(private val messageEnabled: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        `RoomManagementSheet$lambda$175`(messageEnabled, value)
    }
}
