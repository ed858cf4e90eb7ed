/*
 * Implements () -> Unit, so an instance can be passed wherever a plain no-argument callback is
 * expected.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Hides the panel by clearing the flag. Calling it again changes nothing.
 */
internal class HidePanelAction(
    private val showPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPanel.value = false
    }
}
