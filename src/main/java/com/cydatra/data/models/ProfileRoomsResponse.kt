/*
 * Wraps a list of profile room memberships, which is empty when none are given.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

data class ProfileRoomsResponse(
    @SerializedName("memberships") val memberships: List<ProfileRoomMembership> = emptyList()
)
