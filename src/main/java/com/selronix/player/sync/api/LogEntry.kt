package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/** Un log individual */
data class LogEntry(
    @SerializedName("log_type") val logType: String,
    @SerializedName("message") val message: String,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("tag") val tag: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("extra_data") val extraData: String? = null
)
