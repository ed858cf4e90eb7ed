/*
 * Sheet variant that makes the same write, setting the choir controls flag to true.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class ShowChoirControlsFromSheetAction(
    private val showChoirControls: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowChoirControls(showChoirControls, true)
    }
}
