/*
 * Adds one filter chip to a lazy row for each entry in roomVisualModes. The chip whose mode equals
 * the current visualMode is shown as selected, and tapping a chip reports its mode through
 * onVisualModeChange.
 */
package com.cydatra.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydatra.ui.components.tvFocusRing

internal class VisualModeChips(
    private val visualMode: String,
    private val onVisualModeChange: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // The click lambda is remembered per callback and mode, so a chip keeps the same lambda
        // across recompositions unless one of those changes. Each chip also gets tvFocusRing with
        // a 14 dp rounded shape.
        lazyRow.items(roomVisualModes) { mode ->
            FilterChip(
                selected = visualMode == mode,
                onClick = remember(onVisualModeChange, mode) { { onVisualModeChange(mode) } },
                label = { Text(mode) },
                modifier = Modifier.tvFocusRing(RoundedCornerShape(14.dp))
            )
        }
    }

}
