/*
 * Turns layout JSON into Layout objects, taking either a wrapper with a "layouts" array or one
 * bare layout. It stamps each result with the media id and playlist position it came from.
 */
package app.layout.parser

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.models.LayoutResponse

/**
 * Lê o layout_json de um item de layout (module 101): `{"layouts":[…]}` ou um único layout.
 */
object LayoutParser {
    private val gson = Gson()

    fun parse(json: String, mediaId: String, position: Int): List<Layout> {
        // A root that is not a JSON object throws here. Only the presence of the "layouts" key
        // picks the wrapper form.
        val root = JsonParser.parseString(json).asJsonObject
        val layouts = if (root.has("layouts")) gson.fromJson(root, LayoutResponse::class.java).layouts
        else listOf(gson.fromJson(root, Layout::class.java))
        return layouts.onEach {
            it.sourceMediaId = mediaId
            it.sourceMediaPosition = position
        }
    }
}
