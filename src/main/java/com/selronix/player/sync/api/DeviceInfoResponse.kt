/*
 * Holds a Gson-deserialized reply whose only field, message, may be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class DeviceInfoResponse(
    @SerializedName("message") val message: String?,
)
