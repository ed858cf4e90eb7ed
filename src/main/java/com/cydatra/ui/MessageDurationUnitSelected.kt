package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards each selected message duration unit unchanged to its state.
 */
internal class MessageDurationUnitSelected(private val messageDurationUnit: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        messageDurationUnit.value = value
    }
}
