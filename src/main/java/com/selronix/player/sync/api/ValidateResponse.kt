/*
 * Wraps a status string and an optional ValidateData object, and either one may be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    @field:SerializedName("status") val status: String?,
    @field:SerializedName("data") val data: ValidateData?
)
