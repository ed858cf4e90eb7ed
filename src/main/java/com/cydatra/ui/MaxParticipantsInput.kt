/*
 * Keeps only the digits of each edit and stores the first three, so "1a2345" becomes "123".
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class MaxParticipantsInput(private val maxParticipants: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        val digitsOnly = value.filter(Character::isDigit)
        maxParticipants.value = digitsOnly.take(3)
    }
}
