package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Only status is non-null; message and syncedCount each need a null check.
 */
data class SyncViewsResponse(
    @field:FieldName("status") val status: String,
    @field:FieldName("message") val message: String?,
    @field:FieldName("synced_count") val syncedCount: Int?
)
