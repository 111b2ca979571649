/*
 * Waits delayMs without blocking the thread, then puts the item back on the queue through
 * addToQueue.
 */
package com.selronix.player.download

import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.delay

internal suspend fun DownloadManager.retryAfterDelay(item: MediaItem, delayMs: Long) {
    delay(delayMs)
    addToQueue(item)
}
