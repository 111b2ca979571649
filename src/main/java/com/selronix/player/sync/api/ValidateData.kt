package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Every field is nullable, so an entry may arrive without even an id.
 */
data class ValidateData(
    @field:FieldName("id") val id: String?,
    @field:FieldName("nome") val nome: String?,
    @field:FieldName("formato") val formato: String?
)
