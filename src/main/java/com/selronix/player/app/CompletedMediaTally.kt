/*
 * Exposes the DAO's completed-media count as a suspending function that takes a coroutine scope.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.CoroutineScope

internal class CompletedMediaTally(private val dao: AppDao) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = dao.countCompletedMedia()
}
