package com.selronix.player.sync.api

import o4.JsonName

/**
 * All fields are nullable; formato is a String here, as in PingData.
 */
data class SessionUser(
    @JsonName("id") val id: String?,
    @JsonName("nome") val nome: String?,
    @JsonName("formato") val formato: String?,
)
