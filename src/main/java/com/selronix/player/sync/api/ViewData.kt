package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * All three fields are non-null; viewDatetime is kept as an unparsed String.
 */
data class ViewData(
    @field:FieldName("media_id") val mediaId: String,
    @field:FieldName("view_datetime") val viewDatetime: String,
    @field:FieldName("media_duration") val mediaDuration: Long
)
