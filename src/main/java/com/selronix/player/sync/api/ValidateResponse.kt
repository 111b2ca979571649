package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Both status and data are nullable; check data before reading its fields.
 */
data class ValidateResponse(
    @field:FieldName("status") val status: String?,
    @field:FieldName("data") val data: ValidateData?
)
