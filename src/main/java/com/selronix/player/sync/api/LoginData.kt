/*
 * Gson-mapped city and state pair, nested as the data field of LoginResponse.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?
)
