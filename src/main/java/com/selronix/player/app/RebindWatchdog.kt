/*
 * Rebinds the playback watchdog to the renderer's player, and does nothing when no player exists.
 */
package com.selronix.player.app

internal class RebindWatchdog(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val player = activity.renderer.getPlayer()
        if (player != null) activity.playbackWatchdog.rebindPlayer(player)
    }
}
