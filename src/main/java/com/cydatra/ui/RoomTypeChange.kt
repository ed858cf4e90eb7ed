/*
 * Callback that writes each new room type string into its MutableState as given.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

private class RoomTypeChange(
    private val roomType: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        roomType.value = value
    }
}
