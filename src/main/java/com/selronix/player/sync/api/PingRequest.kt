/*
 * Body posted to ping.php, carrying the token and a datetime string, with configCheck left null
 * unless a caller sets it.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class PingRequest(
    @SerializedName("token") val token: String,
    @SerializedName("datetime") val datetime: String,
    @SerializedName("config_check") val configCheck: String? = null,
)
