/*
 * Describes a layout that Gson parses from its JSON keys. sourceMediaId and sourceMediaPosition
 * have no SerializedName annotation and are mutable, so they can be set after parsing.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class Layout(
    @SerializedName("layout_id") val layoutId: String,
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String,
    @SerializedName("priority") val priority: Int,
    @SerializedName("active") val active: Boolean,
    @SerializedName("screen_config") val screenConfig: ScreenConfig,
    @SerializedName("sync_rules") val syncRules: SyncRules,
    @SerializedName("areas") val areas: List<LayoutArea>,
    var sourceMediaId: String = "",
    var sourceMediaPosition: Int = 0
)
