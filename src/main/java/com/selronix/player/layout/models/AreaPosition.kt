package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * Design pixels of screen_config.resolution; Double so fractional values from the editor parse.
 */
data class AreaPosition(
    @SerializedName("x") val x: Double,
    @SerializedName("y") val y: Double,
    @SerializedName("width") val width: Double,
    @SerializedName("height") val height: Double
)
