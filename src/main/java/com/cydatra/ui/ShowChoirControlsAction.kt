/*
 * Click handler that sets the choir controls flag to true and never resets it.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class ShowChoirControlsAction(
    private val showChoirControls: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowChoirControls(showChoirControls, true)
    }
}
