/*
 * Gson-parsed reply to an app-log upload: success flag and saved count.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AppLogsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("saved")   val saved: Int
)
