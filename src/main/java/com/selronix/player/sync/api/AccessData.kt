/*
 * Gson-mapped nullable city and state from an access response's data object.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AccessData(
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?
)
