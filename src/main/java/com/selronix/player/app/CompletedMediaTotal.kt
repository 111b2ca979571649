/*
 * Returns the DAO's completed-media count when invoked as a suspending function of a scope.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.CoroutineScope

internal class CompletedMediaTotal(private val dao: AppDao) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = dao.countCompletedMedia()
}
