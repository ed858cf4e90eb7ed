/*
 * Two Compose modifiers draw a border around an element while it or a descendant holds focus, for
 * remote control navigation. Each keeps the focus state in remembered state, so the border
 * recomposes when focus changes. tvTextInputFocus also manages the software keyboard on TV
 * devices: gaining focus hides it, and releasing a confirm key shows it.
 */
package com.cydatra.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.tvFocusRing(
    shape: Shape = RoundedCornerShape(14.dp),
    color: Color = MaterialTheme.colorScheme.primary,
    width: Dp = 3.dp,
): Modifier {
    // Remembered per call site, written by onFocusChanged and read by border.
    var focused by remember { mutableStateOf(false) }
    // Counting hasFocus keeps the ring visible while a child holds focus; when unfocused the
    // border is 0 dp and transparent.
    return this
        .onFocusChanged { focused = it.isFocused || it.hasFocus }
        .border(
            width = if (focused) width else 0.dp,
            color = if (focused) color else Color.Transparent,
            shape = shape,
        )
}

@Composable
fun Modifier.tvTextInputFocus(
    shape: Shape = RoundedCornerShape(12.dp),
    color: Color = MaterialTheme.colorScheme.primary,
    width: Dp = 3.dp,
): Modifier {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // A TV is detected from the UI mode type of the current configuration.
    val isTv = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged {
            focused = it.isFocused || it.hasFocus
            // On TV the keyboard only opens on an explicit confirm key press.
            if (isTv && focused) keyboardController?.hide()
        }
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyUp && (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.DirectionCenter)) {
                // Fires on the release of Enter, numpad Enter or D-pad center, on any device type.
                keyboardController?.show()
            }
            // Returning false leaves the event unconsumed, so the text field still receives it.
            false
        }
        .border(
            width = if (focused) width else 0.dp,
            color = if (focused) color else Color.Transparent,
            shape = shape,
        )
}
