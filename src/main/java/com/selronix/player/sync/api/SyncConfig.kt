/*
 * Maps the group_id, group_name and anchor_epoch JSON keys onto Gson-annotated backing fields, and
 * any of them may be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncConfig(
    @field:SerializedName("group_id") val groupId: Int?,
    @field:SerializedName("group_name") val groupName: String?,
    @field:SerializedName("anchor_epoch") val anchorEpoch: Long?
)
