package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.DatabaseProvider
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Manages media downloads: network reachability probing, progress reporting,
// validation of downloaded content and cleanup of obsolete files.
class DownloadManager(private val context: Context) {

    companion object {
        private const val TAG = "DownloadManager"
    }

    private val dao: AppDao = DatabaseProvider.getDatabase(context).appDao()

    // Download state
    private val _activeDownloads = MutableStateFlow(0)

    // Overall download progress
    private val _downloadProgress = MutableStateFlow(DownloadProgress())

    // Per-file progress (for UI display of individual items)
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val activeDownloadCount = AtomicInteger(0)

    /**
     * Check internet reachability by opening a TCP connection to public DNS servers.
     * Returns true as soon as one of them accepts the connection.
     */
    private fun tcpPingCheck(): Boolean {
        val targets = listOf(
            Pair("8.8.8.8", 53),
            Pair("1.1.1.1", 53),
            Pair("208.67.222.222", 53)
        )
        // Targets are tried in order, each with a blocking 3000 ms connect timeout, so an offline
        // device waits about 9 seconds in the worst case.
        for ((host, port) in targets) {
            try {
                // Returning inside use still closes the socket before returning.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 3000)
                    return true
                }
            } catch (_: Exception) { }
        }
        return false
    }

    /**
     * Update per-file progress for a specific mediaId.
     */
    private fun updateFileProgress(mediaId: String, fileName: String, downloadedBytes: Long, totalBytes: Long) {
        val progress = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes * 100f) else 0f
        val entry = FileDownloadProgress(mediaId, fileName, progress, downloadedBytes, totalBytes)
        // A new map is built so the StateFlow sees a different value and emits; changing the
        // current map in place would not notify collectors.
        _activeFileProgress.value = _activeFileProgress.value.toMutableMap().apply {
            this[mediaId] = entry
        }
    }

    /**
     * Update overall download progress state.
     * Reads from the DB to compute a global progress value.
     */
    private fun updateProgress() {
        // Runs in the background and returns at once, so callers never wait for the DB counts.
        scope.launch {
            try {
                val active = activeDownloadCount.get()
                val pending = dao.countPendingMedia()
                val completed = dao.countCompletedMedia()

                // Prefer DB-computed global progress
                // Fall back to completed/(completed+pending) if it isn't positive
                var global = dao.getPendingDownloadProgress().toFloat()
                // The negated comparison also catches NaN, which a plain "global <= 0f" would let
                // through; a DB value of 0 or NaN falls back to the count ratio, e.g. 3 completed
                // and 1 pending gives 0.75.
                if (!(global > 0f)) {
                    global = if (completed + pending > 0)
                        completed.toFloat() / (completed + pending)
                    else 0f
                }

                _downloadProgress.emit(
                    DownloadProgress(
                        activeDownloads = active,
                        pendingDownloads = pending,
                        completedDownloads = completed,
                        currentProgress = global
                    )
                )
                _activeDownloads.emit(active)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating progress", e)
            }
        }
    }

    /**
     * Validate downloaded content by reading its first bytes and rejecting
     * HTML/text error responses saved in place of video or image data.
     *
     * @param file Target file (must be fully flushed to disk before calling)
     * @param expectedExt File extension to determine content type rules
     * @param headerContentLength Content length used for the empty and minimum video size checks
     */
    private fun validateContent(file: File, expectedExt: String, headerContentLength: Long): Boolean {
        // Zero is rejected here, but a negative or unknown length skips this check and the video
        // size floor.
        if (headerContentLength == 0L) return false

        val extLower = expectedExt.lowercase()
        val isVideo = extLower in listOf("mp4", "webm", "mkv", "avi", "mov", "m4v")
        val isImage = extLower in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        // Fast check: if a video is very small, it's likely an error page
        if ((isVideo) && headerContentLength < 10240) return false

        // Content check — only read files we actually want to validate
        if (isVideo || isImage) {
            val header = ByteArray(16)
            val read = try {
                FileInputStream(file).use { it.read(header) }
            } catch (e: Exception) {
                return true // On read error, assume valid and don't block
            }

            // Fewer than 12 bytes cannot hold a real video or image header, so a short read is
            // treated as invalid.
            if (read < 12) return false

            // Detect HTML/text content (e.g. server error pages) saved instead of binary data
            val headerText = String(header, 0, read).trim().lowercase()
            if (headerText.startsWith("<!do") || headerText.startsWith("<htm") ||
                headerText.startsWith("<?xm") || headerText.startsWith("<br") ||
                headerText.startsWith("<b>") || headerText.startsWith("{") ||
                headerText.startsWith("error")) {
                Log.e(TAG, "❌ validateContent: arquivo .$extLower contém HTML/texto de erro no lugar de binário — rejeitado")
                RemoteLogger.log("warning", "download", "Corpo HTML/texto salvo como .$extLower — rejeitado (provável página de erro do servidor)")
                return false
            }
        }

        return true
    }

    /**
     * Validate downloaded size against API metadata, falling back to the header length.
     */
    private fun validateDownloadedSize(item: MediaItem, downloadedBytes: Long, headerContentLength: Long): Boolean {
        if (downloadedBytes == 0L) {
            Log.w(TAG, "Downloaded 0 bytes for ${item.id}")
            return false
        }

        // If the API specifies a size, it's our primary source of truth.
        val expectedSize = item.fileSize ?: 0L
        
        if (expectedSize == 0L) {
            // No API size info. Headers are secondary.
            if (headerContentLength > 0 && downloadedBytes != headerContentLength) {
                // Allow 5% or 4KB tolerance for headers
                val tolerance = max((headerContentLength * 0.05).toLong(), 4096L)
                if (abs(downloadedBytes - headerContentLength) > tolerance) {
                    Log.w(TAG, "Size mismatch with header: expected=$headerContentLength, got=$downloadedBytes")
                    return false
                }
            }
            return true
        }

        // Check against API metadata: within 10% (at least 10KB) is considered valid
        val tolerance = max((expectedSize * 0.10).toLong(), 10240L)
        val diff = abs(downloadedBytes - expectedSize)
        
        if (diff > tolerance) {
            // EXCEPTION: If downloaded size matches the header exactly but differs from API,
            // we trust the download itself.
            if (headerContentLength > 0 && downloadedBytes == headerContentLength) {
                Log.w(TAG, "Size mismatch with API ($expectedSize) but matches header ($headerContentLength). Accepting.")
                return true
            }
            
            Log.w(TAG, "Size validation failed: api=$expectedSize, header=$headerContentLength, downloaded=$downloadedBytes")
            return false
        }

        return true
    }

    /**
     * Remove cached media that is no longer in the active list, keeping items
     * whose expiry date is still in the future. An empty active list clears all downloads.
     */
    suspend fun cleanupObsoleteFiles(activeMediaIds: List<String>, expiryDates: Map<String, String>) {
        withContext(Dispatchers.IO) {
            val allMedia: List<MediaCache> = dao.getAllMedia()
            var removed = 0
            var preserved = 0

            // The check comes after the DB read, but an empty list never reaches the per-item
            // loop.
            if (activeMediaIds.isEmpty()) {
                Log.w(TAG, "🗑️ Manifest empty - clearing ALL cached media")
                clearAllDownloads()
                return@withContext
            }

            // Expiry strings are read in the device's default time zone and locale, in the format
            // "yyyy-MM-dd HH:mm:ss".
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val now = Date()

            for (media in allMedia) {
                if (media.mediaId in activeMediaIds) continue

                val expiry = expiryDates[media.mediaId]
                if (!expiry.isNullOrEmpty()) {
                    // An unparseable expiry counts as not scheduled, so the item is deleted.
                    val isScheduled = try {
                        val expiryDate = dateFormat.parse(expiry)
                        expiryDate != null && now.before(expiryDate)
                    } catch (e: Exception) {
                        false
                    }
                    if (isScheduled) {
                        preserved++
                        Log.d(TAG, "📅 Preserving scheduled media: ${media.mediaId} (expires: $expiry)")
                        continue
                    }
                }

                // Each item has its own try, so one failure does not stop the rest of the loop.
                try {
                    val file = File(media.filePath)
                    if (file.exists()) {
                        file.delete()
                    }
                    deleteLayoutContentFiles(media.mediaId)
                    // The row goes last, so if an earlier step throws, the row stays and the item
                    // is tried again on the next cleanup.
                    dao.deleteMedia(media.mediaId)
                    removed++
                    Log.d(TAG, "🗑️ Deleted obsolete media: ${media.mediaId}")
                } catch (e: Exception) {
                    Log.e(TAG, "Error cleaning up ${media.mediaId}", e)
                }
            }

            Log.d(TAG, "Cleanup finished. Removed $removed, preserved $preserved scheduled items.")
            updateProgress()
        }
    }

}
