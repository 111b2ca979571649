package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Only errorType and errorMessage are required; the other fields default to null and may be
 * omitted.
 */
data class ReportErrorRequest(
    @JsonName("media_id") val mediaId: String? = null,
    @JsonName("layout_id") val layoutId: String? = null,
    @JsonName("url") val url: String? = null,
    @JsonName("error_type") val errorType: String,
    @JsonName("error_message") val errorMessage: String,
    @JsonName("extra") val extra: Map<String, Any>? = null,
)
