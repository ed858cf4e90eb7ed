/*
 * Stores each edited message text in its state, cut to at most 2000 characters.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class MessageTextInput(private val messageText: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        messageText.value = value.take(2000)
    }
}
