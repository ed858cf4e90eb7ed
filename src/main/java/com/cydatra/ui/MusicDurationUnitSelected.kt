package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards each selected music duration unit, unchanged, to its state.
 */
internal class MusicDurationUnitSelected(private val musicDurationUnit: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        musicDurationUnit.value = value
    }
}
