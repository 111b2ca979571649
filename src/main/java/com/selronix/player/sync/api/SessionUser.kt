/*
 * User block nested in a session reply; id, nome and formato may each be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionUser(
    @SerializedName("id") val id: String?,
    @SerializedName("nome") val nome: String?,
    @SerializedName("formato") val formato: String?,
)
