/*
 * Gson target for the access reply: station, payment and expiry details, plus optional server
 * clock and location data.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Fields are nullable because Gson leaves any key missing from the JSON as null.
 */
data class AccessResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("station_enabled") val stationEnabled: Boolean?,
    @SerializedName("payment_status") val paymentStatus: Boolean?,
    @SerializedName("expires") val expires: String?,
    // Unix time in ms from the server clock. Optional.
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data") val data: AccessData?
)
