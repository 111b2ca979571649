/*
 * Reports, on each call, whether the playback watchdog has seen a first frame.
 */
package com.selronix.player.app

internal class FirstFrameStatus(private val activity: PlayerActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.playbackWatchdog.hasRenderedFirstFrameNow()
}
