package com.selronix.player.download

import android.content.Context
import android.util.Log

import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem

import app.device.LocationFileManager
import app.device.MediaStorage
import app.layout.download.LayoutDownloader
import app.layout.parser.LayoutParser

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(private val context: Context) {

    private val dao = AppDatabase.getInstance(context).appDao()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val layoutDownloader = LayoutDownloader(context)
    private val reporter = DownloadStatusReporter(context, dao, scope)

    private val pendingMutex = Mutex()
    private val pendingItems = mutableListOf<MediaItem>()
    private val downloadSignal = Channel<Unit>(Channel.UNLIMITED)
    private var priorityIds: List<String> = emptyList()

    /**
     * Resolved on every access, so a storage root switch takes effect on the next use.
     */
    private val STORAGE_DIR: File get() = MediaStorage.getMediaDir(context)
    private val CONTENT_DIR: File get() = MediaStorage.getContentDir(context)

    private suspend fun downloadLayoutItem(item: MediaItem) {
        val filename = "${item.id}_layout.json"
        val finalFile = File(STORAGE_DIR, filename)
        val tempFile = File(STORAGE_DIR, "$filename.tmp")

        try {
            // Read before the "downloading" record below overwrites it, so the earlier retry count
            // and completed status can still be used.
            val existing = dao.getMedia(item.id)
            val retryCount = existing?.retryCount ?: 0
            Log.d(TAG, "🎨 Starting layout download: ${item.id}")
            val entity = MediaCache(
                id = item.id,
                filename = filename,
                localPath = finalFile.absolutePath,
                size = 0,
                downloadedBytes = 0,
                status = "downloading",
                lastChecked = System.currentTimeMillis(),
                checksum = item.checksum,
                layoutVersion = item.layoutVersion,
                contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true,
                sourceUrl = item.url,
                serverUpdatedAt = item.updatedAt,
                retryCount = retryCount
            )
            // The "downloading" record is stored before any fetch, so progress reflects this item
            // while it runs.
            dao.saveMedia(entity)
            updateProgress()

            val layoutJson = item.layoutJson
            if (layoutJson.isNullOrEmpty()) {
                throw Exception("Empty layout JSON in manifest")
            }

            val edition = LayoutParser.parse(layoutJson, item.id, item.position.toInt()).firstOrNull()
                ?: throw Exception("Could not parse layout structure")

            // Uses the record read before this attempt overwrote it with "downloading"
            val preserveInternalPaths = existing?.status == "completed"
            val processedJson = layoutDownloader.downloadLayout(
                edition, layoutJson, item.id, preserveInternalPaths
            )

            // A null result is only an error when the layout references content; a layout with no
            // content keeps its original JSON.
            if (processedJson == null) {
                val expectedMedia = edition.areas.sumOf { area -> area.contents.size }
                if (expectedMedia > 0) {
                    throw Exception("Layout content download failed (0/$expectedMedia successful)")
                }
                Log.w(TAG, "Layout ${item.id} has no external content, saving original JSON")
            }

            val jsonToSave = processedJson ?: layoutJson
            // Writing to a temp file and then moving it keeps a half-written layout from ever
            // sitting at the final path.
            tempFile.writeText(jsonToSave, Charsets.UTF_8)

            if (!moveFile(tempFile, finalFile)) {
                throw Exception("Failed to save layout file")
            }
            // Recorded only after the move succeeds, so a failed save never marks the layout as
            // updated.
            layoutDownloader.recordLayoutUpdate(item.id, item.updatedAt)

            val sizeBytes = finalFile.length()
            // A completed save resets the retry count, so later failures start counting from zero.
            dao.saveMedia(
                entity.copy(
                    status = "completed",
                    downloadedBytes = sizeBytes,
                    size = sizeBytes,
                    retryCount = 0
                )
            )
            updateProgress()
            Log.d(TAG, "✅ Downloaded Layout: ${item.id} ($sizeBytes bytes)")
            reporter.reportSuccess(item.id, sizeBytes = sizeBytes)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed Layout ${item.id}: ${e.message}")
            // Both files are removed on any failure, including a previously completed layout at
            // the final path.
            if (tempFile.exists()) tempFile.delete()
            if (finalFile.exists()) finalFile.delete()
            handleDownloadError(item, e)
        }
    }

    private fun ensureLocationFile() {
        try {
            val locationFile = File(CONTENT_DIR, "location.json")
            if (!locationFile.exists() || locationFile.length() == 0L) {
                // Runs in the background without waiting, so the location file may still be
                // missing when this returns.
                scope.launch {
                    try {
                        LocationFileManager.updateLocationFileFromPreferences(context)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error updating location file", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring location file", e)
        }
    }

    private suspend fun getNextItem(): MediaItem? = pendingMutex.withLock {
        if (pendingItems.isEmpty()) return null
        // The first pending item whose id is in priorityIds goes first; otherwise items leave in
        // insertion order.
        val prioritized = pendingItems.firstOrNull { it.id in priorityIds }
        if (prioritized != null) {
            pendingItems.remove(prioritized)
            prioritized
        } else {
            pendingItems.removeAt(0)
        }
    }

    private fun ensureWorkersRunning() {
        // The channel is unlimited, so the send does not fail for lack of capacity and repeated
        // signals queue up.
        downloadSignal.trySend(Unit)
    }

    private suspend fun ensureWritableStorage(): Boolean {
        if (MediaStorage.canWriteTo(STORAGE_DIR)) {
            migrateFromPreviousRootIfChanged()
            return true
        }

        // Current root is not writable: switch to an alternative root if one exists
        val failed = MediaStorage.getStorageRoot(context)
        val fallback = MediaStorage.resetStorage(context)
        if (fallback == null) {
            val writable = MediaStorage.canWriteTo(STORAGE_DIR)
            if (!writable) {
                Log.e(TAG, "❌ Armazenamento sem escrita e sem alternativa: ${failed.absolutePath}")
            }
            return writable
        }

        Log.w(TAG, "🔀 Armazenamento trocado: ${failed.absolutePath} → ${fallback.absolutePath}")
        RemoteLogger.log(
            "warning", "storage",
            "Armazenamento trocado para ${MediaStorage.getStorageLabel()} (${fallback.absolutePath}) apos falha de escrita"
        )
        migrateStorage(failed, fallback)
        rememberRoot(fallback)
        // Checked again after the switch because STORAGE_DIR now resolves against the new root.
        return MediaStorage.canWriteTo(STORAGE_DIR)
    }

    private fun extractChecksumValue(checksum: String): String {
        // Keeps the text after the first colon, or the whole string when there is none, so
        // "sha256:ab12" gives "ab12" and "ab12" stays "ab12".
        return checksum.substringAfter(":", checksum)
    }

}
