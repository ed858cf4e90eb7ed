package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A room as its admin sees it in the room management sheet.
 */
data class ManagedRoom(
    @SerializedName("roomId") val roomId: String,
    @SerializedName("displayName") val displayName: String? = null,
    @SerializedName("roomType") val roomType: String = "general",
    @SerializedName("joinPolicy") val joinPolicy: String = "open",
    @SerializedName("maxParticipants") val maxParticipants: Int? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("settings") val settings: RoomSettings = RoomSettings()
)
