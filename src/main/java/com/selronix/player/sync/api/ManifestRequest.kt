/*
 * Gson-mapped manifest request with the token and an optional last known manifest version.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ManifestRequest(
    @SerializedName("token") val token: String,
    @SerializedName("last_manifest") val lastManifest: String? = null   // version conocida
)
