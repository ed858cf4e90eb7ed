/*
 * Gson-mapped member permissions; muted defaults to false when the key is absent.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

data class RoomMemberPermissions(
    @SerializedName("muted")
    val muted: Boolean = false
)
