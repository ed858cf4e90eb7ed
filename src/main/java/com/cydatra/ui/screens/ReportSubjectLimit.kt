/*
 * Input handler that stores the typed report subject, cut to its first 120 characters.
 */
package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportSubjectLimit(
    private val reportSubject: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        reportSubject.value = value.take(120)
    }
}
