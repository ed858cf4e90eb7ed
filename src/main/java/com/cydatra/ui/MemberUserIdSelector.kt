/*
 * Maps each member to its userId, which is returned typed as Any?.
 */
package com.cydatra.ui

import com.cydatra.data.models.ManagedRoomMember

internal object MemberUserIdSelector : (ManagedRoomMember) -> Any? {
    override fun invoke(member: ManagedRoomMember) = member.userId
}
