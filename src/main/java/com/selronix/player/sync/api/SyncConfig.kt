package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as FieldName

/**
 * All three fields are nullable, so callers must handle a config with none set.
 */
data class SyncConfig(
    @field:FieldName("group_id") val groupId: Int?,
    @field:FieldName("group_name") val groupName: String?,
    @field:FieldName("anchor_epoch") val anchorEpoch: Long?
)
