package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Request model for updating a room.
 * Contains optional fields that can be updated.
 */
data class UpdateRoomRequest(
    @SerializedName("displayName")
    val displayName: String? = null,

    @SerializedName("roomType")
    val roomType: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("joinPolicy")
    val joinPolicy: String? = null,

    @SerializedName("maxParticipants")
    val maxParticipants: Int? = null,

    @SerializedName("settings")
    val settings: RoomSettings? = null
)
