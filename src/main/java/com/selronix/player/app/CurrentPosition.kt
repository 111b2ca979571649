package com.selronix.player.app

internal class CurrentPosition(private val activity: PlayerActivity) : () -> Long {
    /**
     * The renderer reports 0 while it has no player.
     */
    override fun invoke(): Long = activity.renderer.getCurrentPosition()
}
