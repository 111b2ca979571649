package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Both flags are non-null Booleans, unlike the nullable fields of the other responses.
 */
data class ReportErrorResponse(
    @JsonName("error") val error: Boolean,
    @JsonName("logged") val logged: Boolean,
)
