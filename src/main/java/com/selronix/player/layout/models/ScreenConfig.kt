package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * Formato is matched case-insensitively against vertical codes, and a "portrait" orientation
 * counts as rotated whatever formato says.
 */
data class ScreenConfig(
    @SerializedName("resolution") val resolution: String,
    @SerializedName("orientation") val orientation: String,
    @SerializedName("formato") val formato: String
) {
    /**
     * Determina si el layout va a ser visto sobre un monitor vertical o un panel en rotación
     */
    val isRotatedLayout: Boolean
        get() {
            // Gson puede dejar formato en null aunque el tipo no lo admita
            return formato?.uppercase() in listOf("VE", "VD", "V", "VERTICAL", "VERTICAL_LEFT", "VERTICAL_RIGHT") ||
                    orientation.equals("portrait", ignoreCase = true)
        }
}
