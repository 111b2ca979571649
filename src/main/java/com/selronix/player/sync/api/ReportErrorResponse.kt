/*
 * Reply to report_error.php with two non-null flags, error and logged.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ReportErrorResponse(
    @SerializedName("error") val error: Boolean,
    @SerializedName("logged") val logged: Boolean,
)
