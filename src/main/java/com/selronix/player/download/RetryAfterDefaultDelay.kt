package com.selronix.player.download

import com.selronix.player.sync.api.MediaItem

/**
 * Agenda um retry do item após 2s.
 */
private suspend fun DownloadManager.retryAfterDefaultDelay(item: MediaItem) {
    // Fixed 2_000 ms wait, then the item is queued again.
    retryAfterDelay(item, 2_000)
}
