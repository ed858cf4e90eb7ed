/*
 * Callback that cleans up a typed duration before storing it.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class MusicDurationValueChange(
    private val musicDurationValue: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Keeps only digits, then the first three, so "1a2b345" becomes "12345" and then "123".
        musicDurationValue.value = value.filter(Char::isDigit).take(3)
    }
}
