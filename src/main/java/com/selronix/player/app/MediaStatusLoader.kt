/*
 * Loads the completed and pending media counts, and whether the stored manifest lists any media.
 * Each DAO call runs in turn on the IO dispatcher, and the three results come back together as a
 * triple.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MediaStatusLoader(private val dao: AppDao) : suspend () -> Triple<Int, Int, Boolean> {
    override suspend fun invoke(): Triple<Int, Int, Boolean> {
        val completed = withContext(Dispatchers.IO) { dao.countCompletedMedia() }
        val pending   = withContext(Dispatchers.IO) { dao.countPendingMedia() }
        val cache     = withContext(Dispatchers.IO) { dao.getManifest() }
        // existe cache E manifesto tem mídia (medias não vazio)
        val hasMedia  = cache != null && !cache.json.contains("\"medias\":[]")
        // The triple's order is completed count, pending count, then the media flag.
        return Triple(completed, pending, hasMedia)
    }
}
