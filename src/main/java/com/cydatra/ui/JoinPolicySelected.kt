package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards the chosen join policy, unchecked, to its state.
 */
internal class JoinPolicySelected(private val joinPolicy: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        joinPolicy.value = value
    }
}
