package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A member of a managed room, with the role, status and permissions an admin can change.
 */
data class ManagedRoomMember(
    @SerializedName("userId") val userId: Int,
    @SerializedName("displayName") val displayName: String? = null,
    @SerializedName("role") val role: String = "member",
    @SerializedName("status") val status: String = "active",
    @SerializedName("permissions") val permissions: RoomMemberPermissions = RoomMemberPermissions(),
    @SerializedName("memberNumber") val memberNumber: Int? = null
)
