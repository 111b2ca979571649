/*
 * A request body that pairs a token with the ViewData entries Gson writes under views.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncViewsRequest(
    @field:SerializedName("token") val token: String,
    @field:SerializedName("views") val views: List<ViewData>
)
