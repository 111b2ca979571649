/*
 * Server response body with a single success flag, mapped by Gson.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class HealthCheckResponse(
    @SerializedName("success") val success: Boolean
)
