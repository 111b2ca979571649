package com.selronix.player.sync.api

import o4.FieldName

/**
 * Holds a single non-null token and nothing else.
 */
data class ValidateRequest(
    @field:FieldName("token") val token: String
)
