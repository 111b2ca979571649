/*
 * Answers whether any completed media exists by checking that the DAO count is above zero.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.CoroutineScope

internal class HasCompletedMedia(private val dao: AppDao) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = dao.countCompletedMedia() > 0
}
