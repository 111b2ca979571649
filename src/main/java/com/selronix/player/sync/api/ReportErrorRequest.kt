/*
 * Body for report_error.php: errorType and errorMessage are required, while the media, layout, URL
 * and extra context default to null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ReportErrorRequest(
    @SerializedName("media_id") val mediaId: String? = null,
    @SerializedName("layout_id") val layoutId: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("error_type") val errorType: String,
    @SerializedName("error_message") val errorMessage: String,
    @SerializedName("extra") val extra: Map<String, Any>? = null,
)
