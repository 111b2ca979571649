/*
 * Wraps the JSON "layouts" array that Gson maps into a list of Layout.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class LayoutResponse(
    @SerializedName("layouts") val layouts: List<Layout>
)
