/*
 * The reply to a views sync: status is non-null in Kotlin, while message and synced_count may be
 * null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncViewsResponse(
    @field:SerializedName("status") val status: String,
    @field:SerializedName("message") val message: String?,
    @field:SerializedName("synced_count") val syncedCount: Int?
)
