/*
 * Body for session.php, carrying only the token.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionRequest(
    @SerializedName("token") val token: String,
)
