/*
 * A no-argument callback that sets the shared showChoirControls state to false.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class HideChoirControlsAction(
    private val showChoirControls: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showChoirControls.value = false
    }
}
