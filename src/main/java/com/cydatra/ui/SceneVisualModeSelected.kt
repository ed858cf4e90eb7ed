package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards the selected visual mode, unchecked, to its state.
 */
internal class SceneVisualModeSelected(private val sceneVisualMode: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        sceneVisualMode.value = value
    }
}
