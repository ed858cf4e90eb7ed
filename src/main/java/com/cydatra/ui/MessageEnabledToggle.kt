package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Passes each toggle value to its state holder.
 */
internal class MessageEnabledToggle(private val messageEnabled: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        messageEnabled.value = value
    }
}
