/*
 * Describes a room as Gson maps it to and from JSON.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * createdAt defaults to the current epoch milliseconds each time an instance is built, and
 * settings defaults to a new RoomSettings.
 */
data class Room(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("createdBy") val createdBy: String,
    @SerializedName("participants") val participants: List<String> = emptyList(),
    @SerializedName("createdAt") val createdAt: Long = System.currentTimeMillis(),
    @SerializedName("count") val count: Int = 0,
    @SerializedName("settings") val settings: RoomSettings = RoomSettings()
)
