/*
 * Runs one item's download through the manager and returns true whenever that call returns.
 */
package com.selronix.player.download

import com.selronix.player.sync.api.MediaItem

internal class DownloadSuccessTask(
    private val manager: DownloadManager,
    private val item: MediaItem
) {
    suspend fun run(): Boolean {
        manager.downloadItem(item)
        return true
    }
}
