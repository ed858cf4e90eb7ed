/*
 * Keeps only the digits and dots from typed input, capped at four characters, and then forwards
 * it.
 */
package com.cydatra.ui

internal class VideoOpacityFilter(
    private val onVideoOpacityChange: (String) -> Unit
):(String) -> Unit{
    override fun invoke(value: String) {
        // For example, "a0.755" becomes "0.75". Repeated dots are kept, so the result need not be
        // a valid number.
        onVideoOpacityChange(value.filter { it.isDigit() || it == '.' }.take(4))
    }

}
