/*
 * One media download outcome; DownloadStatusRequest sends a list of these in reports.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Unset, attempts is 1 and both error fields are null.
 */
data class DownloadReport(
    @SerializedName("media_id") val mediaId: String,
    @SerializedName("status") val status: String,
    @SerializedName("error_type") val errorType: String? = null,
    @SerializedName("error_message") val errorMessage: String? = null,
    @SerializedName("attempts") val attempts: Int = 1,
)
