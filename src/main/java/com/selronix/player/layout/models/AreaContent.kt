/*
 * Holds one piece of area content as Gson parses it, with case-insensitive type checks and a
 * duration in milliseconds; url is the only field that can be reassigned.
 */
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
     * Each check ignores case, so "image" and "Image" both match; a type that matches none of the
     * four leaves all of them false.
     */
    val isImage: Boolean get() = type.equals("IMAGE", ignoreCase = true)
    val isVideo: Boolean get() = type.equals("VIDEO", ignoreCase = true)
    val isWeb: Boolean get() = type.equals("WEB", ignoreCase = true)
    val isFabric: Boolean get() = type.equals("FABRIC", ignoreCase = true)

    val durationMs: Long
        get() {
            // A missing duration falls back to 10 seconds, and 15 gives 15000 ms.
            return (duration ?: 10) * 1000L
        }
}
