package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards each scroll toggle value, unfiltered, to its state.
 */
internal class MessageScrollToggle(private val messageScroll: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        messageScroll.value = value
    }
}
