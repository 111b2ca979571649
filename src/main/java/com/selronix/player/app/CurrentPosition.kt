package com.selronix.player.app

internal class CurrentPosition(private val activity: PlayerActivity) : () -> Long? {
    /**
     * A null position from the renderer passes through, not defaulted.
     */
    override fun invoke(): Long? = activity.renderer.getCurrentPosition()
}
