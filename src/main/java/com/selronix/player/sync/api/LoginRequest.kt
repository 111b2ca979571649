package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

// ================================================================
// AUTENTICACIÓN — LOGIN
// ================================================================

data class LoginRequest(
    @SerializedName("activation_code") val activationCode: String,
    @SerializedName("datetime") val datetime: String,
    @SerializedName("mac_address") val macAddress: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("android_version") val androidVersion: String? = null
)
