package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/** Payload com as informações do dispositivo. */
data class DeviceInfoRequest(
    @SerializedName("token") val token: String,
    @SerializedName("initial_device_info") val initialDeviceInfo: Int? = null,
    @SerializedName("update_device_info") val updateDeviceInfo: Int? = null,
    @SerializedName("device_model") val deviceModel: String?,
    @SerializedName("android_version") val androidVersion: String?,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("total_memory") val totalMemory: Long?,
    @SerializedName("total_storage") val totalStorage: Long?,
    @SerializedName("available_memory") val availableMemory: Long?,
    @SerializedName("available_storage") val availableStorage: Long?,
    @SerializedName("mac_address") val macAddress: String? = null,
)
