/*
 * Callback that stores the display name exactly as typed, with no trimming or length limit.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class SetDisplayName(
    private val displayName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        displayName.value = value
    }
}
