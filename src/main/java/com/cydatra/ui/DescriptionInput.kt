/*
 * Stores each edited description in its state, keeping at most the first 1000 characters.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class DescriptionInput(private val description: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        description.value = value.take(1000)
    }
}
