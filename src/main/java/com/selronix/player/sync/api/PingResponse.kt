package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * serverTimeMs alone has a default, so constructing a response without it still compiles.
 */
data class PingResponse(
    @JsonName("message") val message: String?,
    @JsonName("station_id") val stationId: String?,
    @JsonName("timestamp") val timestamp: Long?,
    @JsonName("next_ping") val nextPing: Long?,
    @JsonName("server_time_ms") val serverTimeMs: Long? = null,
    @JsonName("data") val data: PingData?,
)
