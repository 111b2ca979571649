package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Every field is nullable, so callers must handle any being absent, hasUpdates included.
 */
data class SessionResponse(
    @JsonName("status") val status: String?,
    @JsonName("user") val user: SessionUser?,
    @JsonName("manifest_version") val manifestVersion: String?,
    @JsonName("has_updates") val hasUpdates: Boolean?,
)
