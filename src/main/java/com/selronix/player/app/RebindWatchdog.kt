package com.selronix.player.app

internal class RebindWatchdog(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val p = activity.renderer.getPlayer()
        // Does nothing while the renderer has no player to rebind.
        if (p != null) activity.playbackWatchdog.rebindPlayer(p)
    }
}
