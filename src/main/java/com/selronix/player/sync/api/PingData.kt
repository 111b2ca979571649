/*
 * Optional details block inside a ping reply; every field is nullable, so missing JSON keys are
 * read as null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class PingData(
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("formato") val formato: String?,
    @SerializedName("auto_start_enabled") val autoStartEnabled: Int?,
)
