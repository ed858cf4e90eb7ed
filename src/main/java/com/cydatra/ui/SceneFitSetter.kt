/*
 * Writes each chosen scene fit string into sceneFitState as given, without trimming or a length
 * limit.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class SceneFitSetter(private val sceneFitState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        sceneFitState.value = value
    }
}
