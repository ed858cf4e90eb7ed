/*
 * Request body for changing a room member's role, status or permissions.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and Gson leaves null fields out by default, so only the fields
 * that are set reach the body.
 */
data class UpdateRoomMemberRequest(
    @SerializedName("role")
    val role: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("permissions")
    val permissions: RoomMemberPermissions? = null
)
