/*
 * Maps one layout area from JSON with Gson, including its position, stacking index, optional
 * border, and content given as one item or a list.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class LayoutArea(
    @SerializedName("area_id") val areaId: String,
    @SerializedName("name") val name: String,
    @SerializedName("position") val position: AreaPosition,
    @SerializedName("z_index") val zIndex: Int,
    @SerializedName("border") val border: AreaBorder?,
    
    // Puede recibir una sola transmisión o una Playlist dentro del mismo Área
    @SerializedName("content") val singleContent: AreaContent?,
    @SerializedName("contents") val multiContents: List<AreaContent>?
) {
    /**
     * Prefers the list. With neither field set, it is empty. A present but empty list stays empty
     * and does not fall back to the single item.
     */
    val contents: List<AreaContent>
        get() = multiContents ?: listOfNotNull(singleContent)
}
