/*
 * Reply to ping.php, holding timing fields and a nested PingData block; every property is
 * nullable, so callers must handle values that are absent.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class PingResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("timestamp") val timestamp: Long?,
    @SerializedName("next_ping") val nextPing: Long?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data") val data: PingData?,
)
