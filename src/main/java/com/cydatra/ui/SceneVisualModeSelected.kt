package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards the selected visual mode, unchecked, to `RoomManagementSheet$lambda$199`.
 */
internal class SceneVisualModeSelected(private val sceneVisualMode: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(value: String) {
        `RoomManagementSheet$lambda$199`(sceneVisualMode, value)
    }
}
