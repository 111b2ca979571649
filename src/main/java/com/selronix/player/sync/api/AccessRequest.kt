/*
 * Request body Gson serializes with four required strings plus optional device info and config
 * check.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AccessRequest(
    @SerializedName("token") val token: String,
    @SerializedName("datetime") val datetime: String,
    @SerializedName("last") val last: String,
    @SerializedName("next") val next: String,
    @SerializedName("device_info") val deviceInfo: Map<String, Any>? = null,
    @SerializedName("configCheck") val configCheck: String? = null
)
