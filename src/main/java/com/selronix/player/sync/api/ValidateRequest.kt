package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Holds a single non-null token and nothing else.
 */
data class ValidateRequest(
    @field:FieldName("token") val token: String
)
