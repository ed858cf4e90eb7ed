/*
 * Supplies a horizontal-only pixel offset for a lambda offset modifier, rounding the stored float
 * and ignoring density.
 */
package com.cydatra.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class LocalXOffset(private val localX: Float):(Density) -> IntOffset{
    override fun invoke(density: Density): IntOffset {
        return IntOffset(localX.roundToInt(), 0)
    }

}
