/*
 * A single-field request body whose token is written under the JSON key token.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateRequest(
    @field:SerializedName("token") val token: String
)
