/*
 * Click handler that sets the call-minimized state to true and never clears it.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class ShowCallMinimizedAction(
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeIsCallMinimized(state, true)
    }
}
