/*
 * Asks the playback watchdog whether a first frame has been rendered yet.
 */
package com.selronix.player.app

internal class FirstFrameCheck(private val activity: PlayerActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.playbackWatchdog.hasRenderedFirstFrameNow()
}
