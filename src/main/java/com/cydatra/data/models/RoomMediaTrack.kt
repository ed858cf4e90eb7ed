/*
 * Gson-mapped playlist entry with a title and URL.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * id is nullable and defaults to null.
 */
data class RoomMediaTrack(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("title") val title: String = "",
    @SerializedName("url") val url: String = ""
)
