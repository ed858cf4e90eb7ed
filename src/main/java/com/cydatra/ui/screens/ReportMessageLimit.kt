/*
 * Input handler that stores the typed report message, cut to its first 4000 characters.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportMessageLimit(
    private val reportMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        reportMessage.value = value.take(4000)
    }
}
