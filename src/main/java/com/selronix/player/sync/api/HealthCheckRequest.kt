package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Modelos para envíos de datos al servidor
 */

/** Health-check */
data class HealthCheckRequest(
    @SerializedName("token") val token: String,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("status") val status: String,
    @SerializedName("memory_free_percent") val memoryFreePercent: Float,
    @SerializedName("memory_free_mb") val memoryFreeMb: Long,
    @SerializedName("uptime_ms") val uptimeMs: Long,
    @SerializedName("manifest_version") val manifestVersion: String?,
    @SerializedName("errors_24h") val errors24h: Int,
    @SerializedName("recoveries_24h") val recoveries24h: Int,
    @SerializedName("app_version") val appVersion: String?
)
