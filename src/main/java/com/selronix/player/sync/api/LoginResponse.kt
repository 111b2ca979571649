/*
 * Gson-mapped login response with token, station id, message and location fields.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, and city and state appear both at top level and inside data.
 */
data class LoginResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("data") val data: LoginData?
)
