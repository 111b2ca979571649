/*
 * Reports the scheduler's paused flag, read on the calling thread.
 */
package com.selronix.player.app

class IsPausedAction(private val activity: PlayerActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.scheduler.isPaused
}
