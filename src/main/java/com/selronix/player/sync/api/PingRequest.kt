package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * configCheck defaults to null, so callers without a config check can omit it.
 */
data class PingRequest(
    @JsonName("token") val token: String,
    @JsonName("datetime") val datetime: String,
    @JsonName("config_check") val configCheck: String? = null,
)
