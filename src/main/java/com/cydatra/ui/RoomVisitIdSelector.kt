/*
 * Maps each room visit to its id, which is returned typed as Any?.
 */
package com.cydatra.ui

import com.cydatra.data.models.RoomVisit

internal object RoomVisitIdSelector : (RoomVisit) -> Any? {
    override fun invoke(visit: RoomVisit) = visit.id
}
