/*
 * Holds a room duration; the defaults give mode "no-limit" with value 60 and unit "minutes", and
 * expiresAt null.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

data class RoomDurationSetting(
    @SerializedName("mode") val mode: String = "no-limit",
    @SerializedName("value") val value: Int? = 60,
    @SerializedName("unit") val unit: String = "minutes",
    @SerializedName("expiresAt") val expiresAt: String? = null
)
