/*
 * Suspends while the scheduler reloads the current item, then returns its Boolean.
 */
package com.selronix.player.app

internal class ReloadCurrentItemRetry(private val activity: PlayerActivity) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = activity.scheduler.reloadCurrentItem()
}
