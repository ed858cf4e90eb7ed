/*
 * On every text layout callback, stores the laid-out text width in pixels into shared mutable
 * state.
 */
package com.cydatra.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TextWidthRecorder(
    private val textWidthPx: MutableState<Int>
):(TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {
        textWidthPx.value = result.size.width
    }

}
