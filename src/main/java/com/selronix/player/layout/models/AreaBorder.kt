/*
 * Border settings for a layout area, which Gson fills from the JSON keys named in each annotation.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class AreaBorder(
    @SerializedName("width") val width: Int,
    @SerializedName("color") val color: String,
    @SerializedName("radius") val radius: Int,
    @SerializedName("style") val style: String,
    @SerializedName("perfectFit") val perfectFit: Boolean
)
