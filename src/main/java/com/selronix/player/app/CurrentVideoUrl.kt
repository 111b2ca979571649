/*
 * Gives the renderer's current video URI as text, or null when it has none.
 */
package com.selronix.player.app

internal class CurrentVideoUrl(private val activity: PlayerActivity) : () -> String? {
    override fun invoke(): String? = activity.renderer.getCurrentVideoUri()?.toString()
}
