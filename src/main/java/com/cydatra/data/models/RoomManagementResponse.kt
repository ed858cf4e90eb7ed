/*
 * Gson-mapped response bundling one managed room with its media, members and visitors.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * The three lists default to empty, while room has no default.
 */
data class RoomManagementResponse(
    @SerializedName("room") val room: ManagedRoom,
    @SerializedName("media") val media: List<RoomMediaItem> = emptyList(),
    @SerializedName("members") val members: List<ManagedRoomMember> = emptyList(),
    @SerializedName("visitors") val visitors: List<RoomVisit> = emptyList()
)
