/*
 * Holds Gson-mapped playback sync settings: a master area id, start and loop flags, and a total
 * duration.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class SyncRules(
    @SerializedName("master_area") val masterAreaId: String,
    @SerializedName("sync_start") val syncStart: Boolean,
    @SerializedName("loop_layout") val loopLayout: Boolean,
    @SerializedName("total_duration") val totalDuration: Long
)
