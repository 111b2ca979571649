/*
 * Models a manifest reply parsed from JSON; each property maps to its snake_case key via Gson's
 * SerializedName.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Only manifestVersion and hasChanges are non-nullable; every other field may be absent from a
 * reply.
 */
data class ManifestResponse(
    @SerializedName("manifest_version") val manifestVersion: String,
    @SerializedName("has_changes") val hasChanges: Boolean,
    @SerializedName("medias") val medias: List<MediaItem>?,
    @SerializedName("next_change_at") val nextChangeAt: String?,
    @SerializedName("next_change_unix") val nextChangeUnix: Long?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("sync") val sync: SyncConfig? = null
)
