package com.selronix.player.layout.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class AreaContent(
    @SerializedName("type") val type: String,
    @SerializedName("media_id") val mediaId: String?,
    @SerializedName("url") var url: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("description") val description: String?,
    @SerializedName("audio") val audio: Boolean?,
    @SerializedName("width") val width: Int?,
    @SerializedName("height") val height: Int?,
    @SerializedName("backgroundColor") val backgroundColor: String?,
    @SerializedName("objects") val objects: List<JsonElement>?
) {
    /**
     * The comparison ignores case, so "image" and "Image" both match.
     */
    fun isImage(): Boolean = type.equals("IMAGE", ignoreCase = true)
    fun isVideo(): Boolean = type.equals("VIDEO", ignoreCase = true)
    fun isWeb(): Boolean = type.equals("WEB", ignoreCase = true)
    fun isFabric(): Boolean = type.equals("FABRIC", ignoreCase = true)

    /**
     * A null duration falls back to 10 s. Multiplying by 1000L keeps the result a Long, e.g. 15
     * gives 15000.
     */
    fun getDurationMs(): Long {
        val durSec = duration ?: 10
        return durSec * 1000L
    }
}
