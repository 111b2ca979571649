package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

// ─── App logs ─────────────────────────────────────────────────────────────

data class AppLogsRequest(
    @SerializedName("token")      val token: String,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("logs")       val logs: List<LogEntry>
)
