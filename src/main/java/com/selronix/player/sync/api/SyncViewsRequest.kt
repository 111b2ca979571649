package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Both fields are non-null, though views may still be an empty list.
 */
data class SyncViewsRequest(
    @field:FieldName("token") val token: String,
    @field:FieldName("views") val views: List<ViewData>
)
