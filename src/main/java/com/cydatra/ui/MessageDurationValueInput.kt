/*
 * Stores only the first three digits of each edit, so "4 5 6 7" becomes "456"; Character.isDigit
 * also accepts non-ASCII digits.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class MessageDurationValueInput(private val messageDurationValue: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        val digitsOnly = value.filter(Character::isDigit)
        messageDurationValue.value = digitsOnly.take(3)
    }
}
