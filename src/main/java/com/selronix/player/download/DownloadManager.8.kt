package com.selronix.player.download

import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager private constructor(
    // Dependencies
    private val dao: AppDao,
    private val reporter: DownloadStatusReporter,
    private val scope: CoroutineScope,
    // Dynamic download control
    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS: Int,
    private val MAX_CONCURRENT_DOWNLOADS: Int,
    // Retry configuration
    private val MAX_RETRIES: Int,
    private val MAX_NETWORK_RETRIES: Int
) {

    companion object {
        private const val TAG = "DownloadManager"
    }

    // State
    private val pendingMutex = Mutex()
    
    // Configuration
    private var priorityIds = listOf<String>()
    
    // Dynamic download control
    @Volatile
    private var isPlaybackMode = false
    
    // Network state from external NetworkMonitor
    private val externalNetworkState = AtomicBoolean(false)
    private val consecutiveNetworkFailures = AtomicInteger(0)
    
    /**
     * Called by NetworkMonitor when connectivity changes.
     */
    fun onNetworkStateChanged(connected: Boolean) {
        externalNetworkState.set(connected)
        if (connected) {
            // A restored connection clears the consecutive failure count.
            consecutiveNetworkFailures.set(0)
            Log.d(TAG, "🌐 Network state updated: CONNECTED (from NetworkMonitor)")
        } else {
            Log.d(TAG, "🌐 Network state updated: DISCONNECTED (from NetworkMonitor)")
        }
    }
    
    // Observable state
    private val _activeDownloads = MutableStateFlow(0)
    val activeDownloads: StateFlow<Int> = _activeDownloads
    
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress
    
    // Per-file download progress
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress

    data class DownloadProgress(
        val activeDownloads: Int,
        val totalPending: Int,
        val totalCompleted: Int,
        val averageProgress: Float
    )
    
    /**
     * Progress for a single file download
     */
    data class FileDownloadProgress(
        val mediaId: String,
        val fileName: String,
        val progress: Float,
        val bytesDownloaded: Long,
        val totalBytes: Long
    )

    /**
     * Set priority list (media IDs in priority order)
     */
    fun prioritizeDownloads(mediaIds: List<String>) {
        /**
         * The update runs in the scope under pendingMutex, so this call returns before the new
         * priorities are applied.
         */
        scope.launch {
            pendingMutex.withLock {
                priorityIds = mediaIds
                Log.d(TAG, "Priorities updated: ${mediaIds.size} items")
            }
        }
    }

    /**
     * Process manifest and enqueue media items for download
     */
    fun processManifest(medias: List<MediaItem>) {
        val startTime = System.currentTimeMillis()
        Log.d(TAG, "📥 Processing manifest with ${medias.size} items")
        
        // No network only logs a warning. The manifest is still saved and workers are still
        // started.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "⚠️ Network unavailable. Downloads will be queued but may fail.")
        }
        
        // 1. Report the new grid order
        val mediaIds = medias.map { it.id }
        // The grid order is reported at once, before the database work in the coroutine below.
        reporter.notifyGridChanged(mediaIds)

        // 2. Bulk Upsert
        scope.launch {
            try {
                // Preserve items that are currently downloading
                val activeMediaIds = dao.getMediaByStatus(listOf("downloading", "requested")).map { it.mediaId }.toSet()
                
                val caches = medias.map { 
                    // Items already downloading or requested keep the status "downloading", so an
                    // in-flight download is not re-queued as "pending".
                    val status = if (activeMediaIds.contains(it.id)) "downloading" else "pending"
                    it.toEntity(status) 
                }
                
                // Delete all that are NOT in active downloads (to remove stale entries)
                dao.resetStaleActiveDownloads()
                // Rows outside the active set are removed before the upsert, so media dropped from
                // the manifest disappear unless they are mid-download.
                dao.clearAllWithoutActive(activeMediaIds)
                
                // Upsert new list
                dao.insertOrUpdateAll(caches)
                Log.d(TAG, "Saved ${caches.size} items to DB")
                
                pendingMutex.withLock {
                    // Update priority cache
                    priorityIds = ArrayList(medias.map { m -> m.id })
                }
                ensureWorkersRunning()
                
                val generateDuration = System.currentTimeMillis() - startTime
                Log.i(TAG, "Manifest processed: ${medias.size} items in ${generateDuration}ms")
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to process manifest", e)
            }
        }
    }
    
    /**
     * Retry downloads that failed due to network error
     */
    fun retryNetworkFailedDownloads() {
        scope.launch {
            try {
                // Find failed items that still have retries left
                val items = dao.getAllMedia()
                    .filter { it.status == "error" || it.status == "failed_permanent" }
                    .filter { it.retryCount < MAX_RETRIES + MAX_NETWORK_RETRIES }
                
                var retryCount = 0
                for (item in items) {
                    // Reset to pending for retry
                    dao.saveMedia(item.copy(status = "pending_retry", retryCount = 0))
                    retryCount++
                }
                
                if (retryCount > 0) {
                    Log.i(TAG, "🔄 Network restored: reset $retryCount failed downloads for retry")
                    
                    // Trigger queue processing
                    ensureWorkersRunning()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error retrying network-failed downloads", e)
            }
        }
    }
    
    /**
     * Enable or disable playback mode.
     * In playback mode, fewer concurrent downloads are allowed.
     */
    fun setPlaybackMode(enabled: Boolean) {
        val wasEnabled = isPlaybackMode
        isPlaybackMode = enabled
        
        // Only leaving playback mode wakes workers. Entering it just lowers the limit returned by
        // getCurrentConcurrentLimit.
        if (wasEnabled != enabled) {
            Log.d(TAG, "📺 Mode changed to: ${if (enabled) "PLAYBACK (throttled)" else "DOWNLOAD (full speed)"}")
            // Wake up workers to apply new limit
            if (!enabled) {
                ensureWorkersRunning()
            }
        }
    }
    
    /**
     * Wait until at least minRequired items are fully downloaded.
     * Runs on the IO dispatcher.
     */
    suspend fun waitForMinimumDownloads(medias: List<MediaItem>, minRequired: Int, timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        val mediaIds = medias.map { it.id }
        // At most one id is held: a list of five holds only its first item, and an empty list
        // holds nothing and leaves the held set untouched.
        val held = mediaIds.size.coerceAtMost(1) // Always try to hold the first item to prevent eviction
        if (mediaIds.isNotEmpty() && held > 0) {
            MediaCache.setHeldIds(mediaIds.take(held).toSet())
        }
        
        val startTime = System.currentTimeMillis()
        
        // The timeout is wall-clock time checked every 500 ms. A timeoutMs of zero or less skips
        // polling and returns false.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            // Check how many are DONE
            val mediaCaches = dao.getByMediaIds(mediaIds)
            val readyCount = mediaCaches.count { it.status == "done" }
            
            if (readyCount >= minRequired) {
                // As soon as we have the minimum, release the held items
                MediaCache.setHeldIds(emptySet())
                Log.i(TAG, "✅ Successfully waited for minimum downloads: $readyCount/${mediaIds.size}")
                return@withContext true
            }
            
            // This makes a fully downloaded list count as success even when minRequired exceeds
            // its size. With two items both done and minRequired 3, the call returns true.
            if (readyCount >= mediaIds.size) {
                MediaCache.setHeldIds(emptySet())
                return@withContext true // All done
            }
            
            kotlinx.coroutines.delay(500)
        }
        
        // Held ids are cleared on every return path, so a held item does not outlive this wait.
        MediaCache.setHeldIds(emptySet())
        return@withContext false // Timeout
    }

    private fun getCurrentConcurrentLimit(): Int =
        if (isPlaybackMode) PLAYBACK_MODE_CONCURRENT_DOWNLOADS else MAX_CONCURRENT_DOWNLOADS
}
