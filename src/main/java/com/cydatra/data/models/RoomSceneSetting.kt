/*
 * Gson-mapped room scene options: an enable flag, a visual mode, an image URL, a fit mode and the
 * video opacity.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Defaults are disabled, "live-sync" mode, "cover" fit and 0.92 opacity; mode and fit are free
 * strings that nothing here checks.
 */
data class RoomSceneSetting(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    @SerializedName("visualMode")
    val visualMode: String = "live-sync",
    @SerializedName("imageUrl")
    val imageUrl: String = "",
    @SerializedName("fit")
    val fit: String = "cover",
    @SerializedName("videoOpacity")
    val videoOpacity: Float = 0.92f
)
