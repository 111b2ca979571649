package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as JsonName

/**
 * The token is this request's only field and cannot be null.
 */
data class SessionRequest(
    @JsonName("token") val token: String,
)
