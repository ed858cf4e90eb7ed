/*
 * Callback that stores a title cut to its first 120 characters, dropping any extra input.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class MusicTitleChange(
    private val musicTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        musicTitle.value = value.take(120)
    }
}
