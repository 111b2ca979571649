/*
 * Runs a download worker that waits for a work signal or a 30-second timeout, then claims one
 * queued item from the shared DownloadManager and downloads it under a size-based timeout. A claim
 * passes three gates in order: the active count against the current limit, the processingIds set
 * guarded by processingMutex, and a downloadSemaphore permit. The counters, set and queue are
 * shared by all workers, so any claim taken after the id is marked is given back before runOnce
 * returns.
 */
package com.selronix.player.download

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class DownloadWorker(private val workerId: Int, private val manager: DownloadManager) {
    suspend fun run() {
        Log.d("DownloadManager", "Worker #$workerId started")
        while (true) {
            try {
                runOnce()
            } catch (e: Exception) {
                // Rethrowing lets the loop end when its coroutine is cancelled; any other failure
                // is logged and retried after one second.
                if (e is CancellationException) throw e
                Log.e("DownloadManager", "Worker #$workerId error", e)
                delay(1000)
            }
        }
    }

    private suspend fun runOnce() {
        // Wait up to 30s for a new-work signal before checking the queue.
        withTimeoutOrNull(30000) {
            manager.downloadSignal.receive()
        }
        
        val limit = manager.getCurrentConcurrentLimit()
        // This cheap check comes before taking an item, and it backs off longer in playback mode.
        if (manager.activeDownloadCount.get() >= limit) {
            delay(if (manager.isPlaybackMode) 2000 else 500)
            return
        }
        
        val item = manager.getNextItem()
        if (item == null) {
            return
        }

        val acquired = manager.processingMutex.withLock {
            // Only the first worker to add an id goes on; a worker that finds the id already
            // present returns without running it.
            if (manager.processingIds.contains(item.id)) false
            else { manager.processingIds.add(item.id); true }
        }
        if (!acquired) {
            Log.d("DownloadManager", "⏭️ Skipping ${item.id} (already processing)")
            return
        }

        manager.downloadSemaphore.acquire()
        
        // Two workers can both pass the earlier check, so the one that pushes the count over the
        // limit undoes its claims and puts the item back at the head of pendingItems.
        val currentActive = manager.activeDownloadCount.incrementAndGet()
        if (currentActive > manager.getCurrentConcurrentLimit()) {
            manager.activeDownloadCount.decrementAndGet()
            manager.downloadSemaphore.release()
            manager.processingMutex.withLock { manager.processingIds.remove(item.id) }
            manager.pendingMutex.withLock { manager.pendingItems.add(0, item) }
            delay(if (manager.isPlaybackMode) 2000 else 500)
            return
        }

        try {
            manager.updateProgress()
            val estimatedFileSize = item.fileSize ?: manager.DEFAULT_FILE_SIZE_ESTIMATE
            val timeoutMs = manager.calculateDynamicTimeout(estimatedFileSize)
            // Integer division: 150000 ms logs as 2min, and anything under a minute logs as 0min.
            val timeoutMinutes = timeoutMs / 60_000
            Log.d("DownloadManager", "⏱️ Download timeout for ${item.id}: ${timeoutMinutes}min (file size: ${estimatedFileSize / 1024 / 1024}MB)")
            
            val result = withTimeoutOrNull(timeoutMs) {
                DownloadSuccessTask(manager, item).run()
            }
            // A null result is treated as a timeout and passed to handleDownloadError.
            if (result == null) {
                Log.e("DownloadManager", "⏰ Download timeout: ${item.id} after ${timeoutMinutes}min")
                val timeoutError = Exception("Download timeout after ${timeoutMinutes}min")
                manager.handleDownloadError(item, timeoutError)
            }
        } finally {
            // Runs on success, error and cancellation so the count, the claimed id and the
            // semaphore permit are never left held. NonCancellable: a cancelled worker still waits
            // for the mutex instead of throwing before the permit is released.
            manager.activeDownloadCount.decrementAndGet()
            withContext(NonCancellable) { manager.processingMutex.withLock { manager.processingIds.remove(item.id) } }
            manager.downloadSemaphore.release()
            manager.updateProgress()
        }
    }
}
