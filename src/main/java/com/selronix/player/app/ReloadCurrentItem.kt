/*
 * Asks the scheduler to reload the current item and returns its result.
 */
package com.selronix.player.app

internal class ReloadCurrentItem(private val activity: PlayerActivity) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = activity.scheduler.reloadCurrentItem()
}
