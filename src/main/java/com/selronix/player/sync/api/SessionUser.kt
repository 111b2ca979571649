package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * All fields are nullable; formato is a String here, as in PingData.
 */
data class SessionUser(
    @JsonName("id") val id: String?,
    @JsonName("nome") val nome: String?,
    @JsonName("formato") val formato: String?,
)
