package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Input of up to 1000 characters passes through unchanged; longer pasted text is cut rather than
 * rejected.
 */
internal class SceneImageUrlLimit(private val sceneImageUrlState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Keeps at most the first 1000 characters of the entered URL.
        sceneImageUrlState.value = value.take(1000)
    }
}
