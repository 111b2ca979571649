package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/** Payload para o download-status. */
data class DownloadStatusRequest(
    @SerializedName("token") val token: String,
    @SerializedName("reports") val reports: List<DownloadReport>,
    @SerializedName("device_info") val deviceInfo: DownloadStatusDeviceInfo?,
    @SerializedName("current_media_ids") val currentMediaIds: List<String>,
)
