/*
 * The payload carried in ValidateResponse.data, where id, nome and formato each map to a
 * same-named key and may be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateData(
    @field:SerializedName("id") val id: String?,
    @field:SerializedName("nome") val nome: String?,
    @field:SerializedName("formato") val formato: String?
)
