/*
 * Marks the call as minimized by setting the shared flag to true.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class CallMinimizeAction(
    private val isCallMinimized: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isCallMinimized.value = true
    }
}
