/*
 * Gson-mapped reply with a success flag and an optional message.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class DownloadStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
)
