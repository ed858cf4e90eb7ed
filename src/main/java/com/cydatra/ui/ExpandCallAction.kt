/*
 * Click action that restores a minimized call by setting isCallMinimized to false.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState

internal class ExpandCallAction(private val isCallMinimized: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        isCallMinimized.value = false
    }
}
