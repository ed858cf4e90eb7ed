package com.cydatra.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportCategoryFilter(
    private val reportCategory: MutableState<String>
) : (String) -> Unit {
    /**
     * Lowercases before filtering, so "Audio-Lag" becomes "audio-lag" and the cap counts only kept
     * characters.
     */
    override fun invoke(value: String) {
        // Keep only lowercase letters and hyphens, at most 24 characters
        reportCategory.value = value.lowercase().replace(Regex("[^a-z-]"), "").take(24)
    }
}
