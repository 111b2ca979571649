/*
 * Holds one entry of SyncViewsRequest.views: mediaId, the viewDatetime string and mediaDuration,
 * each written under a snake_case key.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ViewData(
    @field:SerializedName("media_id") val mediaId: String,
    @field:SerializedName("view_datetime") val viewDatetime: String,
    @field:SerializedName("media_duration") val mediaDuration: Long
)
