/*
 * Gson-mapped settings for a room message: an on/off flag, a title, a URL, the message text, a
 * scroll flag and a nested duration setting.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a missing key leaves it disabled, with empty strings, scrolling
 * on and a default RoomDurationSetting.
 */
data class RoomMessageSetting(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("url")
    val url: String = "",
    @SerializedName("message")
    val message: String = "",
    @SerializedName("scroll")
    val scroll: Boolean = true,
    @SerializedName("duration")
    val duration: RoomDurationSetting = RoomDurationSetting()
)
