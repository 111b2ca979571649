package app.layout.download

import android.content.Context
import android.util.Log
import app.device.MediaStorage
import app.device.PreferencesManager
import com.google.gson.Gson
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.Layout
import com.selronix.player.util.SslHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

/** Downloads base layout media to cache and keeps URLs aligned with local files. */
class LayoutDownloader(
    private val context: Context
) {
    /**
     * The 90 s read timeout replaces whatever read timeout longTimeoutBuilder set.
     */
    private val httpClient = SslHelper.longTimeoutBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
    
    private val gson = Gson()
    private val preferences = PreferencesManager(context)
    
    private val maxRetries = 3
    private val retryDelayMs = 2000L
    
    
    init {
        // Ensure cache directory exists
        if (!getCacheDir().exists()) {
            getCacheDir().mkdirs()
        }
        
        // Delete any temp files left from previous crashes
        cleanupTempFiles()
    }
    
    /**
     * Clean up temp files older than 1 hour (from crashed downloads)
     */
    private fun cleanupTempFiles() {
        try {
            var cleaned = 0
            getCacheDir().listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach { tempFile ->
                val ageMs = System.currentTimeMillis() - tempFile.lastModified()
                // Only temp files older than an hour are removed. Younger ones are left, so a
                // download still writing its temp file is not disturbed.
                if (ageMs > 3600_000L) { // 1 hour old
                    if (tempFile.delete()) {
                        cleaned++
                    }
                }
            }
            if (cleaned > 0) {
                Log.d("LayoutDownloader", "🧹 Cleaned $cleaned old temp files")
            }
        } catch (e: Exception) {
            android.util.Log.e("LayoutDownloader", "Error cleaning temp files", e)
        }
    }

    /**
     * Clean up outdated files when URL changes
     * Removes files for the same content (mediaId/suffix) that don't match current filename
     */
    private fun deleteOutdatedFiles(mediaId: String, suffix: String, currentFileName: String) {
        try {
            val filePrefix = "${mediaId}_${suffix}_" // e.g. "MEDIA_1_content_area_0_0_"
            val outdatedFiles = getCacheDir().listFiles { _, name ->
                name.startsWith(filePrefix) && name != currentFileName
            }

            outdatedFiles?.forEach { file ->
                file.delete()
            }
        } catch (e: Exception) {
            android.util.Log.w("LayoutDownloader", "Cleanup failed: ${e.message}")
        }
    }

    /**
     * Download all external media (videos, images, web) in a layout
     * Returns: Updated layout JSON with local file paths, or null if download was aborted
     */
    suspend fun downloadLayout(
        layout: Layout,
        layoutJson: String,
        mediaId: String,
        forceRefresh: Boolean
    ): String? {
        return withContext(Dispatchers.IO) {
            val downloadTasks = mutableListOf<DownloadTask>()
            
            val layoutId = mediaId

            Log.d("LayoutDownloader", "🎨 Processing layout contents for $layoutId")

            // Process all contents in layout - layout is already parsed, no need to reparse
            layout.areas.forEach { area ->
                area.contents.forEachIndexed { index, content ->
                    val url = content.url
                    when {
                        // Process video, image, web, AND fabric content
                        content.isVideo || content.isImage || content.isWeb ||
                        (content.isFabric && !url.isNullOrEmpty()) -> {
                            if (!url.isNullOrEmpty() && !url.startsWith("file://")) {
                                downloadTasks.add(DownloadTask(content, layoutId, "content_${area.areaId}_$index"))
                            }
                        }
                    }
                }
            }
            
            if (downloadTasks.isEmpty()) {
                Log.d("LayoutDownloader", "📝 No external content to download for $layoutId")
                return@withContext layoutJson
            }

            val totalVideos = downloadTasks.count { it.content.isVideo }
            val totalImages = downloadTasks.count { it.content.isImage }
            val totalWeb = downloadTasks.count { it.content.isWeb }
            Log.d("LayoutDownloader", "📥 Downloading ${downloadTasks.size} content items for $layoutId (videos=$totalVideos, images=$totalImages, web/html=$totalWeb)")
            
            // Check network connectivity before starting downloads
            val hasNetwork = waitForNetwork()
            // Downloading goes ahead without a network. Each task runs its own waits and retries.
            if (!hasNetwork) {
                Log.e("LayoutDownloader", "❌ No network available for layout $layoutId. Will retry individual files.")
                // Continue anyway - individual downloads will handle retry
            }
            
            // Download files in parallel (max 3 at a time)
            val MAX_CONCURRENT_DOWNLOADS = 3  // Limit concurrent downloads to avoid overwhelming network
            var downloadSuccess = 0
            val failedUrls = mutableListOf<String>()
            val totalNeeded = downloadTasks.size
            
            try {
                // supervisorScope stops one failed async from cancelling its siblings. Each async
                // also catches its own exceptions and reports false. Batches run one after
                // another, so each batch waits for its slowest item.
                supervisorScope {
                    // Split tasks into batches of MAX_CONCURRENT_DOWNLOADS
                    val batches = downloadTasks.chunked(MAX_CONCURRENT_DOWNLOADS)
                    
                    for (batch in batches) {
                        // Launch parallel downloads for this batch
                        val deferredResults = batch.map { task ->
                            async {
                                try {
                                    val success = downloadTask(task, forceRefresh)
                                    Pair(task, success)
                                } catch (e: Exception) {
                                    android.util.Log.e("LayoutDownloader", "Error downloading ${task.content.url}: ${e.message}")
                                    Pair(task, false)
                                }
                            }
                        }
                        
                        // Wait for all downloads in this batch to complete
                        val results = deferredResults.awaitAll()
                        
                        for (result in results) {
                            if (result.second) {
                                downloadSuccess++
                            } else {
                                failedUrls.add(result.first.content.url ?: "unknown")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("LayoutDownloader", "Error in parallel download: ${e.message}")
            }
            
            // totalNeeded is never 0 here because an empty task list returned earlier, so the 1.0
            // branch is not reached.
            val successRate = if (totalNeeded > 0) downloadSuccess.toFloat() / totalNeeded else 1.0f

            // Minimum success rate depends on layout size; below it the layout is not cached
            val minSuccessRate = when {
                // Small layouts pass with any single success (threshold 0) and fail only when
                // nothing downloaded (0 < 1). E.g. 5 tasks with 1 success gives 0.2, which passes.
                totalNeeded <= 5 -> if (downloadSuccess >= 1) 0.0f else 1.0f // For small layouts, need at least 1 file
                // E.g. 10 tasks with 2 successes gives exactly 0.2, which passes because the check
                // is strict; 1 success gives 0.1 and the layout is rejected.
                totalNeeded <= 15 -> 0.2f // For medium layouts, need 20%
                else -> 0.15f // For large layouts, need 15%
            }

            android.util.Log.d("LayoutDownloader", "📊 Layout $layoutId: $downloadSuccess/$totalNeeded successful (${(successRate * 100).toInt()}%)")

            if (successRate < minSuccessRate) {
                android.util.Log.e("LayoutDownloader", "❌ Layout download failed for $layoutId. Rate: ${(successRate * 100).toInt()}% < ${(minSuccessRate * 100).toInt()}%")
                if (failedUrls.isNotEmpty()) {
                    android.util.Log.e("LayoutDownloader", "   Failed URLs: ${failedUrls.take(5).joinToString()}")
                }
                // Don't cache layouts with too many missing files
                return@withContext null
            }

            // If we have some failures but still acceptable rate, log warning
            if (failedUrls.isNotEmpty()) {
                android.util.Log.w("LayoutDownloader", "⚠️ Layout $layoutId partially downloaded. Failed: ${failedUrls.size}")
            }

            // Return the processed layout JSON with local cached file paths,
            // wrapped in the "layouts" structure
            val wrappedLayout = mapOf("layouts" to listOf(layout))
            return@withContext gson.toJson(wrappedLayout)
        }
    }
    
    /**
     * Download a specific task
     * Returns: true if the file is cached locally, false if all attempts failed
     */
    private suspend fun downloadTask(task: DownloadTask, forceRedownload: Boolean): Boolean {
        val url = task.content.url ?: return false
        // Text after the last '.' in the URL's last path segment (query dropped) becomes the
        // extension, or "dat" when there is none. Anything longer than 4 characters keeps only its
        // last 4, e.g. "clip.quicktime" gives "time".
        val extension = if (task.content.isWeb) "html" else {
            val raw = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "dat")
            if (raw.length > 4) raw.takeLast(4) else raw
        }
        val urlHash = hashUrl(url)
        // The name is "<mediaId>_<suffix>_<md5>.<ext>". deleteOutdatedFiles relies on the
        // "<mediaId>_<suffix>_" prefix, so a changed URL for the same area slot gets a new hash
        // and replaces the old file.
        val fileName = "${task.mediaId}_${task.suffix}_$urlHash.$extension"
        val targetFile = File(getCacheDir(), fileName)

        // Check if already cached
        if (targetFile.exists() && targetFile.length() > 0) {
            // For web content, always re-download when layout is updated
            val shouldForceRedownload = forceRedownload && task.content.isWeb

            // Only web content is refetched on forceRedownload. Cached media files are reused even
            // when the layout is refreshed.
            if (shouldForceRedownload) {
                Log.d("LayoutDownloader", "🔄 Force re-downloading WEB content (layout updated): $url")
                targetFile.delete()
                // Continue to download fresh copy
            } else {
                // Update content URL to local file path for existing files too
                task.content.url = "file://${targetFile.absolutePath}"
                return true
            }
        }

        // Clean up outdated files in the same directory before downloading new file
        deleteOutdatedFiles(task.mediaId, task.suffix, fileName)

        // Retry logic for network connectivity failures
        var lastException: Exception? = null
        
        for (attempt in 1..maxRetries) {
            // Check network connectivity before each download attempt
            val hasNetwork = waitForNetwork()
            // A missing network uses up an attempt and skips the backoff delay. waitForNetwork has
            // already waited up to about 15 s.
            if (!hasNetwork) {
                Log.w("LayoutDownloader", "⚠️ No network for layout content $url (attempt $attempt/$maxRetries)")
                lastException = Exception("No network connectivity")
                continue
            }

            try {
                // Download the file
                val success = downloadToFile(url, fileName, targetFile, task.content)
                if (success) {
                    return true
                }
                Log.w("LayoutDownloader", "⚠️ Download failed for $url (attempt $attempt/$maxRetries)")
            } catch (e: Exception) {
                lastException = e
                Log.e("LayoutDownloader", "❌ Error downloading $url (attempt $attempt/$maxRetries): ${e.message}")
            }

            // The backoff is 2 s after attempt 1 and 4 s after attempt 2. There is no delay after
            // the last attempt.
            if (attempt < maxRetries) {
                delay(retryDelayMs * attempt) // Backoff grows with each attempt
            }
        }
        
        Log.e("LayoutDownloader", "❌ All $maxRetries attempts failed for $url: ${lastException?.message}")
        return false
    }

    private fun downloadToFile(url: String, fileName: String, targetFile: File, content: AreaContent): Boolean {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "PlayTV-Android/2.0")
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return false
            }

            val body = response.body ?: return false

            // Download to temporary file first
            val tempFile = File(getCacheDir(), "$fileName.tmp")
            FileOutputStream(tempFile).use { output ->
                body.byteStream().use { input ->
                    input.copyTo(output)
                }
            }

            // An empty response counts as a failure.
            if (tempFile.length() == 0L) {
                tempFile.delete()
                return false
            }

            // Try to rename (atomic move), fallback to copy if fails
            val moved = tempFile.renameTo(targetFile)
            
            // renameTo can fail, for example when the target exists on some filesystems. The copy
            // overwrites the target and then drops the temp file.
            if (!moved) {
                try {
                    tempFile.copyTo(targetFile, true)
                    tempFile.delete()
                } catch (copyException: Exception) {
                    tempFile.delete()
                    return false
                }
            }
            
            // Update content URL to local file path
            content.url = "file://${targetFile.absolutePath}"
            return true
        }
    }
    
    /**
     * Get cache directory for storing media
     * Uses MediaStorage for the internal storage location
     */
    private fun getCacheDir(): File = MediaStorage.getLayoutsDir(context)
    
    /**
     * Generate MD5 hash for URL (for filename)
     */
    private fun hashUrl(url: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val hash = digest.digest(url.toByteArray(Charsets.UTF_8))
            // This produces 32 lowercase hex characters. The hashCode fallback can be negative,
            // which puts a '-' in the file name.
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            url.hashCode().toString()
        }
    }
    /**
     * Check if layout has been updated on server
     */
    suspend fun hasLayoutChanged(layoutId: String, currentRevision: String): Boolean {
        // The empty default makes any non-empty revision count as changed until recordLayoutUpdate
        // has stored one.
        val lastRevision = preferences.getPrefOrDefault("layout_updated_$layoutId", "")
        return currentRevision != lastRevision
    }
    
    /**
     * Store layout revision
     */
    suspend fun recordLayoutUpdate(layoutId: String, revision: String?) {
        // A null revision never overwrites the stored one.
        if (revision != null) {
            preferences.savePref("layout_updated_$layoutId", revision)
        }
    }
    
    /**
     * Optional network check function, set from outside
     */
    var networkCheck: (() -> Boolean)? = null

    /**
     * Wait for network to be available with configurable timeout
     * Returns true if network becomes available within timeoutMs
     */
    private suspend fun waitForNetwork(timeoutMs: Long = 15000L): Boolean {
        // Without a check function, every call reports the network as available immediately.
        val checkFn = networkCheck ?: return true // If no check function, assume network is available
        
        if (checkFn()) {
            return true
        }
        
        // Wait for network with exponential backoff
        val startTime = System.currentTimeMillis()
        var waitInterval = 1000L
        
        // Elapsed time is checked before each delay, so the wait can overrun timeoutMs. With the
        // default 15 s, the delays run 1+2+4+5+5 for about 17 s before returning false.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            delay(waitInterval)
            
            if (checkFn()) {
                android.util.Log.d("LayoutDownloader", "🌐 Network available after ${System.currentTimeMillis() - startTime}ms wait")
                return true
            }
            
            // Exponential backoff: 1s, 2s, 4s, 5s, 5s...
            waitInterval = minOf(waitInterval * 2, 5000L)
        }
        
        Log.w("LayoutDownloader", "⚠️ Network not available after ${timeoutMs}ms wait")
        return false
    }
    
    /**
     * Task for downloading a media file
     */
    private data class DownloadTask(
        val content: AreaContent,
        val mediaId: String,
        val suffix: String
    )
    
}
