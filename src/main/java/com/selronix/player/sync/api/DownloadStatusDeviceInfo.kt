package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/** Info básica dinâmica enviada no download-status. */
data class DownloadStatusDeviceInfo(
    @SerializedName("storage_free_mb") val storageFreeMb: Long,
    @SerializedName("storage_total_mb") val storageTotalMb: Long,
    @SerializedName("memory_free_mb") val memoryFreeMb: Long,
    @SerializedName("network_type") val networkType: String,
    @SerializedName("app_version") val appVersion: String,
)
