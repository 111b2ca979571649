package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Every field is nullable, so callers must handle any of them being absent.
 */
data class PingData(
    @JsonName("city") val city: String?,
    @JsonName("state") val state: String?,
    @JsonName("formato") val formato: String?,
    @JsonName("auto_start_enabled") val autoStartEnabled: Int?,
)
