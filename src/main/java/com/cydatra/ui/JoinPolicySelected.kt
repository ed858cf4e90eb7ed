package com.cydatra.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards the chosen join policy, unchecked, to `RoomManagementSheet$lambda$130`.
 */
internal class JoinPolicySelected(private val joinPolicy: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(value: String) {
        `RoomManagementSheet$lambda$130`(joinPolicy, value)
    }
}
