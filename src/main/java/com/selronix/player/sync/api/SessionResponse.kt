/*
 * Reply to session.php with a status, a nested SessionUser, the manifest version and an update
 * flag, all of them nullable.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("user") val user: SessionUser?,
    @SerializedName("manifest_version") val manifestVersion: String?,
    @SerializedName("has_updates") val hasUpdates: Boolean?,
)
