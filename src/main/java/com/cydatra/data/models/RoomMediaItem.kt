/*
 * Gson-mapped record of one room media file.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Only id is required; text fields default to empty, sizeBytes to zero and createdAt to null.
 */
data class RoomMediaItem(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String = "",
    @SerializedName("originalName") val originalName: String = "",
    @SerializedName("mimeType") val mimeType: String = "",
    @SerializedName("sizeBytes") val sizeBytes: Long = 0L,
    @SerializedName("url") val url: String = "",
    @SerializedName("createdAt") val createdAt: String? = null
)
