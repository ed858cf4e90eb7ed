/*
 * A room visit read from JSON: a required id, plus an optional display name and a join time kept
 * as a raw string.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

data class RoomVisit(
    @SerializedName("id")
    val id: Int,
    @SerializedName("displayName")
    val displayName: String? = null,
    @SerializedName("joinedAt")
    val joinedAt: String? = null
)
