package com.cydatra.ui

import com.cydatra.data.models.RoomVisit

/**
 * Returns the visit id typed as Any? so it fits a generic key-selector parameter.
 */
internal object RoomVisitIdSelector : Function1<RoomVisit, Any?> {
    override fun invoke(it: RoomVisit) = it.id
}
