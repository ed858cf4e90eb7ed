package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * A support report sent from the settings dialog.
 */
data class SupportReportRequest(
    @SerializedName("category") val category: String,
    @SerializedName("subject") val subject: String,
    @SerializedName("message") val message: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("appVersion") val appVersion: String,
    @SerializedName("deviceInfo") val deviceInfo: String
)
