package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards the selected mode string, unchecked, to its state.
 */
internal class MessageDurationModeSelected(private val messageDurationMode: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        messageDurationMode.value = value
    }
}
