package com.cydatra.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(private val saving: MutableState<Boolean>) {
    @Composable
    fun RowScope.Label() {
        // Shows "Saving..." whenever `RoomManagementSheet$lambda$114` returns true for the saving
        // state.
        Text(if (`RoomManagementSheet$lambda$114`(saving)) "Saving..." else "Save Room")
    }
}
