/*
 * Decides whether enough media are ready for playback by polling the download cache through
 * manager.dao every 500 ms until a count target is met or timeoutMs runs out. Inside the loop, a
 * media counts when its cached file is completed and non-empty, when its URL points to YouTube, or
 * when it is a module 101 item whose layout JSON is longer than 100 characters. After the timeout,
 * only cached files are recounted, and any one of them is enough to return true.
 */
package com.selronix.player.download

import android.util.Log
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.delay

class WaitForMinimumDownloads(
    private val minCount: Int,
    private val medias: List<MediaItem>,
    private val timeoutMs: Long,
    private val manager: DownloadManager
) {
    suspend operator fun invoke(): Boolean {
        val start = System.currentTimeMillis()
        // The target is capped at the list size, so minCount 5 with 3 medias waits for 3. With no
        // medias the target is 0, and the first check succeeds.
        val actualMin = minCount.coerceAtMost(medias.size)
        Log.d("DownloadManager", "⏳ Waiting for minimum $actualMin downloads (of ${medias.size} total)...")
        
        while (System.currentTimeMillis() - start < timeoutMs) {
            // Each satisfied check adds one, so a single media can count more than once
            var completed = 0
            medias.forEach { media ->
                val cache = manager.dao.getMedia(media.id)
                val isFile = cache?.status == "completed" && File(cache.filePath).let { it.exists() && it.length() > 0 }
                val isYoutube = media.url.contains("youtube.com") || media.url.contains("youtu.be")
                val isData = media.moduleId == 101 && !media.layoutJson.isNullOrEmpty() && (media.layoutJson.length > 100)
                
                if (isFile) completed++
                if (isYoutube) completed++
                if (isData) completed++
            }
            
            if (completed >= actualMin) {
                Log.d("DownloadManager", "✅ Got $completed/$actualMin files in ${(System.currentTimeMillis() - start) / 1000}s. Ready to play!")
                return true
            }
            
            // Progress log every 5 seconds
            if ((System.currentTimeMillis() - start) % 5000 < 1000) {
                Log.d("DownloadManager", "⏳ Progress: $completed/$actualMin downloaded...")
            }
            kotlinx.coroutines.delay(500)
        }
        
        // Timeout — check how many we have
        var completed = 0
        medias.forEach { media ->
            val cache = manager.dao.getMedia(media.id)
            if (cache?.status == "completed" && File(cache.filePath).let { it.exists() && it.length() > 0 }) {
                completed++
            }
        }
        
        Log.w("DownloadManager", "⏰ Timeout! Got $completed/$actualMin files.")
        return completed > 0
    }
}
