/*
 * Stores each edited message URL in its state, keeping only its first 1000 characters.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class MessageUrlInput(private val messageUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        messageUrl.value = value.take(1000)
    }
}
