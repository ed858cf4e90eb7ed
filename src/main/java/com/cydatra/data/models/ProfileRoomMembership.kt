/*
 * Holds one room membership as Gson maps it from JSON, with Kotlin defaults for any field a caller
 * leaves out.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * roomName defaults to roomId, so ProfileRoomMembership(roomId = "r1") has roomName "r1";
 * joinedAt, memberNumber and guestName stay null.
 */
data class ProfileRoomMembership(
    @SerializedName("roomId") val roomId: String,
    @SerializedName("displayName") val displayName: String? = null,
    @SerializedName("roomType") val roomType: String = "general",
    @SerializedName("role") val role: String = "member",
    @SerializedName("status") val status: String = "active",
    @SerializedName("joinedAt") val joinedAt: String? = null,
    @SerializedName("roomName") val roomName: String = roomId,
    @SerializedName("memberNumber") val memberNumber: Int? = null,
    @SerializedName("guestActive") val guestActive: Boolean = false,
    @SerializedName("guestName") val guestName: String? = null
)
