/*
 * Requests focus for the choir controls after suspending 100 ms, but only if they are shown when
 * called.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestChoirControlsFocus(
    controlsFocusRequester: FocusRequester,
    showChoirControls: MutableState<Boolean>
) {
    if (showChoirControls.value) {
        delay(100)
        controlsFocusRequester.requestFocus()
    }
}
