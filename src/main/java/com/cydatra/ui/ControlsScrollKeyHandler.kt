/*
 * Maps arrow and page keys to animated scrolls of a ScrollState. Each animation is launched in the
 * coroutine scope the caller supplies, so the key callback can return its Boolean at once.
 */
package com.cydatra.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the controls panel in fixed steps on down/up and page keys; consumes only those key-down events.
private class ControlsScrollKeyHandler(
    private val controlsScrollState: ScrollState,
    private val controlsScrollScope: CoroutineScope
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false unhandled, so one press scrolls once.
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key

        return when {
            key == Key.DirectionDown || key == Key.PageDown -> {
                // Steps 220 pixels and clamps: from value 900 with maxValue 1000, the target is
                // 1000.
                val target = (controlsScrollState.value + 220).coerceAtMost(controlsScrollState.maxValue)
                controlsScrollScope.launch { controlsScrollState.animateScrollTo(target) }
                true
            }

            key == Key.DirectionUp || key == Key.PageUp -> {
                // Clamps at 0: from value 150, the target is 0, not -70.
                val target = (controlsScrollState.value - 220).coerceAtLeast(0)
                controlsScrollScope.launch { controlsScrollState.animateScrollTo(target) }
                true
            }

            else -> false
        }
    }
}
