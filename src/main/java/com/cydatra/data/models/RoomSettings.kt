/*
 * Groups the three room setting objects under the JSON keys backgroundMusic, messageVideo and
 * roomScene.
 */
package com.cydatra.data.models

import com.google.gson.annotations.SerializedName

/**
 * Each part defaults to a newly built default instance when constructed in Kotlin without
 * arguments.
 */
data class RoomSettings(
    @SerializedName("backgroundMusic")
    val backgroundMusic: RoomMediaSetting = RoomMediaSetting(),
    @SerializedName("messageVideo")
    val messageVideo: RoomMessageSetting = RoomMessageSetting(),
    @SerializedName("roomScene")
    val roomScene: RoomSceneSetting = RoomSceneSetting()
)
