/*
 * Callback that stores opacity as raw text; no parsing or range check happens here.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class SetSceneVideoOpacity(
    private val sceneVideoOpacity: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        sceneVideoOpacity.value = value
    }
}
