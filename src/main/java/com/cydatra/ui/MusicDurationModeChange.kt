/*
 * Callback object that stores each new duration mode string, unchanged, into the shared
 * MutableState.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class MusicDurationModeChange(
    private val musicDurationMode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        musicDurationMode.value = value
    }
}
