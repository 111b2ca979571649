/*
 * Sorts each manifest item into one of three cases: already being processed, needing a download,
 * or already valid. Items that need a download are queued, and files that are already complete are
 * reported as it goes. The count for each case is logged with the time elapsed since startTime,
 * and workers are started only if something was queued.
 */
package com.selronix.player.download

import android.util.Log
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.sync.withLock

internal class ProcessManifestTask(
    private val medias: List<MediaItem>,
    private val startTime: Long,
    private val manager: DownloadManager
) {

    suspend fun run() {

        var queued = 0
        var valid = 0
        var processing = 0
        var failed = 0

        for (item in medias) {
            try {
                when {
                    // Checking processingIds under processingMutex keeps an item that a worker is
                    // already handling from being queued a second time.
                    manager.processingMutex.withLock { item.id in manager.processingIds } -> {

                        processing++
                    }

                    manager.needsUpdate(item) -> {

                        val cache = manager.dao.getMedia(item.id)
                        if (cache?.status == "failed_permanent") {
                            // A permanent failure is retried only if the network is up and
                            // retryCount is below the two limits added together; if the limits
                            // were 3 and 5, a retryCount of 7 would reset and a retryCount of 8
                            // would stay failed.
                            if (manager.isNetworkAvailable() && cache.retryCount < manager.MAX_RETRIES + manager.MAX_NETWORK_RETRIES) {
                                Log.d("DownloadManager", "🔄 Resetting permanent failure for ${item.id} (network now available)")
                                // Setting retryCount back to 0 gives the item a fresh retry
                                // budget.
                                manager.dao.saveMedia(cache.copy(status = "pending_retry", retryCount = 0))
                                manager.addToQueue(item)
                                queued++
                            } else {
                                failed++
                            }
                        } else {
                            // A "pending" row makes a queued item count as pending before a worker starts it.
                            if (cache == null) manager.dao.saveMedia(MediaCache(item.id, "", "", item.fileSize ?: 0L, 0L, "pending", System.currentTimeMillis()))
                            manager.addToQueue(item)

                            queued++
                        }
                    }
                    else -> {  // ✅ This WILL run if the file is valid

                        valid++

                        // Report files that are already downloaded
                        val cache = manager.dao.getMedia(item.id)
                        if (cache?.status == "completed") {
                            // Only rows marked completed are reported, so a valid item without
                            // such a row is counted but not reported.
                            manager.reporter.reportSuccess(item.id, fileSize = cache.actualSize)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are logged for each item so that one bad item does not stop the rest, and
                // an item that throws is added to no counter.
                Log.e("DownloadManager", "Error processing item ${item.id}", e)
            }
        }

        val elapsed = System.currentTimeMillis() - startTime

        Log.d("DownloadManager", "📊 Manifest processed in ${elapsed}ms: queued=$queued, valid=$valid, processing=$processing, failed=$failed")

        if (queued > 0) {

            // Reset permanent failures also count as queued, so they can start workers here too.
            manager.ensureWorkersRunning()
        }
    }
}
