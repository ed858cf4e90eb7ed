/*
 * Carries an issue report for Gson to serialize; roomId may be null, and clientContext defaults to
 * an empty string map.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

data class ReportIssueRequest(
    @SerializedName("category") val category: String,
    @SerializedName("subject") val subject: String,
    @SerializedName("message") val message: String,
    @SerializedName("roomId") val roomId: String? = null,
    @SerializedName("clientContext") val clientContext: Map<String, String> = emptyMap()
)
