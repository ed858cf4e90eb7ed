package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards each scene toggle value to its state.
 */
internal class SceneEnabledToggle(private val sceneEnabled: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        sceneEnabled.value = value
    }
}
