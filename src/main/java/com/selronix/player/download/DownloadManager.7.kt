package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.device.MediaStorage
import app.layout.download.LayoutDownloader
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(private val context: Context, val dao: AppDao) {

    companion object {
        private const val TAG = "DownloadManager"
    }

    private val MAX_RETRIES = 5

    private val layoutDownloader = LayoutDownloader(context, dao)

    private val _activeDownloads = MutableStateFlow(0)

    private val _downloadProgress = MutableStateFlow(DownloadProgress())

    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())

    data class DownloadProgress(
        val totalFiles: Int = 0,
        val completedFiles: Int = 0,
        val failedFiles: Int = 0,
        val currentFileProgress: Float = 0f
    ) {
        // With 3 of 4 files completed this gives 75.0; failed files do not count toward it.
        val percent: Float get() = if (totalFiles == 0) 0f else (completedFiles.toFloat() / totalFiles) * 100f
    }

    data class FileDownloadProgress(
        val mediaId: String,
        val filename: String,
        val percent: Float,
        val totalBytes: Long,
        val downloadedBytes: Long
    )

    /**
     * SupervisorJob keeps one failing download coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var priorityIds: List<String> = emptyList()

    private val pendingItems = mutableListOf<MediaItem>()
    private val pendingMutex = Mutex()
    private val processingIds = mutableSetOf<String>()
    private val processingMutex = Mutex()

    suspend fun clearAllDownloads() = withContext(Dispatchers.IO) {
        Log.w(TAG, "🗑️ CLEARING ALL DOWNLOADS")
        try {

            // Queues are emptied first, so items already pending or processing are not picked up
            // while their files and rows are being removed.
            pendingMutex.withLock {
                pendingItems.clear()
                priorityIds = emptyList()
            }
            processingMutex.withLock {
                processingIds.clear()
            }
            // Files are deleted before the rows are removed, because the paths are read from those
            // rows. After deleteAllMedia they could no longer be found.
            dao.getAllMedia().forEach {
                // Each deletion is caught separately, so one failing file does not stop the rest
                // or skip deleteAllMedia.
                try {
                    java.io.File(it.filePath).delete()
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting file: ${it.filePath}", e)
                }
            }
            try {
                val layoutsDir = MediaStorage.getLayoutsDir(context)
                // listFiles returns null when the directory is missing, and then nothing is
                // deleted.
                layoutsDir.listFiles()?.forEach { it.delete() }
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing layout contents", e)
            }

            dao.deleteAllMedia()

            _activeFileProgress.emit(emptyMap())
            _downloadProgress.emit(DownloadProgress(0, 0, 0, 0f))
            _activeDownloads.emit(0)

            Log.d(TAG, "✅ All downloads cleared")

        } catch (e: Exception) {
            Log.e(TAG, "Error clearing downloads", e)
        }
    }

    suspend fun needsUpdate(item: MediaItem): Boolean {
        val cache = dao.getMedia(item.id)

        // 1️⃣ Entrada inexistente
        if (cache == null) {
            Log.d(TAG, "📋 Needs download: ${item.id} (not in cache)")
            return true
        }

        // 2️⃣ Falha permanente: só re-tenta se a URL mudou
        if (cache.status == "failed_permanent") {
            // An empty URL from the server is never treated as a change.
            if (item.url.isNotEmpty() && cache.serverUrl != item.url) {
                Log.d(TAG, "📋 Retrying failed: ${item.id} (URL changed)")
                dao.saveMedia(
                    cache.copy(
                        status = "pending_retry",
                        retryCount = 0
                    )
                )
                return true
            }
            Log.w(TAG, "⛔ Skipping permanent failure: ${item.id}")
            return false
        }

        // 3️⃣ Excesso de retries: se arquivo local sumiu, RESETA para nova rodada.
        if (cache.retryCount >= MAX_RETRIES) {
            val file = cache.filePath.takeIf { it.isNotEmpty() }?.let { File(it) }
            val missing = file == null || !file.exists() || file.length() == 0L
            if (missing) {
                Log.w(TAG, "🔄 Max retries porém arquivo AUSENTE: ${item.id} — resetando para nova rodada")
                dao.saveMedia(cache.copy(status = "pending_retry", retryCount = 0))
                return true
            }
            Log.w(TAG, "⛔ Skipping max retries: ${item.id}")
            return false
        }

        // 4️⃣ Concluído: confere o arquivo em disco e as mudanças do servidor
        if (cache.status == "completed") {
            val file = File(cache.filePath)
            if (!file.exists()) {
                Log.d(TAG, "📋 Needs download: ${item.id} (file missing)")
                return true
            }
            // A zero-length file counts as not downloaded.
            if (file.length() == 0L) {
                Log.d(TAG, "📋 Needs download: ${item.id} (file empty)")
                return true
            }

            // URL mudou → asset novo → re-baixar
            if (item.url.isNotEmpty() && cache.serverUrl != item.url) {
                Log.d(TAG, "📋 Needs update: ${item.id} (URL changed)")
                return true
            }

            // updatedAt do servidor (conteúdo não dinâmico): se o checksum bate,
            // só atualiza o carimbo no cache, sem re-baixar.
            if (item.isDynamicContent != true && item.updatedAt != null && cache.serverUpdatedAt != item.updatedAt) {
                val remoteChecksum = item.checksum?.let { extractChecksumValue(it) }
                val localChecksum = extractChecksumValue(cache.checksum ?: "")
                // The download is skipped only when both checksums are non-empty and equal. A
                // missing checksum on either side falls through to a re-download.
                val unchanged = !remoteChecksum.isNullOrEmpty() && localChecksum.isNotEmpty() && localChecksum == remoteChecksum
                if (unchanged) {
                    Log.i(TAG, "🩹 ${item.id}: updatedAt mudou mas o checksum é o mesmo — só atualizando o carimbo, sem re-baixar")
                    RemoteLogger.log(
                        "info", "download",
                        "Midia ${item.id}: updated_at mudou sem o arquivo mudar (checksum igual) - re-download evitado"
                    )
                    dao.saveMedia(cache.copy(serverUpdatedAt = item.updatedAt))
                    return false
                }
                Log.d(TAG, "📋 Needs update: ${item.id} (updatedAt changed)")
                return true
            }

            // Layout (módulo 101): versão diferente = update
            if (item.moduleId == 101 && item.layoutVersion != null) {
                if (cache.layoutVersion != item.layoutVersion) {
                    Log.d(TAG, "📋 Needs update: ${item.id} (layout version changed)")
                    return true
                }
            }

            // Conteúdo dinâmico: contentUpdatedAt separado do updatedAt
            if (item.isDynamicContent == true && item.contentUpdatedAt != null) {
                if (cache.contentUpdatedAt != item.contentUpdatedAt) {
                    Log.d(TAG, "📋 Needs update: ${item.id} (dynamic content changed)")
                    return true
                }
            }

            // Checksum
            if (!item.checksum.isNullOrEmpty()) {
                val remote = extractChecksumValue(item.checksum)
                val local = extractChecksumValue(cache.checksum ?: "")
                if (local != remote) {
                    Log.d(TAG, "📋 Needs update: ${item.id} (checksum changed)")
                    return true
                }
            }

            // Legado: layout sem version no item — consulta o LayoutDownloader
            if (item.moduleId == 101 && item.layoutVersion == null && item.updatedAt != null) {
                val hasChanged = layoutDownloader.hasLayoutChanged(item.id, item.updatedAt)
                if (hasChanged) {
                    Log.d(TAG, "📋 Needs update: ${item.id} (legacy layout check)")
                    return true
                }
            }

            return false
        }

        // 5️⃣ Não concluído: se o arquivo já está íntegro no disco e nada mudou no servidor,
        // marca completed sem re-baixar (exceto layouts do módulo 101)
        val file = cache.filePath.takeIf { it.isNotEmpty() }?.let { File(it) }
        val onDisk = file != null && file.exists() && file.length() > 0L
        val sameUrl = item.url.isEmpty() || cache.serverUrl == item.url
        // A field counts as changed only when the server sends it and it applies to this item
        // kind: updatedAt for non-dynamic items, contentUpdatedAt for dynamic ones, layoutVersion
        // for module 101. A null server value never counts as a change.
        val changed = !(
            (item.isDynamicContent == true || item.updatedAt == null || cache.serverUpdatedAt == item.updatedAt) &&
                (item.isDynamicContent != true || item.contentUpdatedAt == null || cache.contentUpdatedAt == item.contentUpdatedAt) &&
                (item.moduleId != 101 || item.layoutVersion == null || cache.layoutVersion == item.layoutVersion)
            )
        // Module 101 layouts never self-heal here, even when the file is present and nothing
        // changed. They always fall through to a retry.
        if (onDisk && sameUrl && !changed && item.moduleId != 101) {
            Log.i(TAG, "🩹 Self-heal: ${item.id} já está no disco e íntegro (status era ${cache.status}). Marcando completed, sem re-baixar.")
            RemoteLogger.log(
                "info", "download",
                "Self-heal: midia ${item.id} ja no disco e integra (status era ${cache.status}); evitado re-download"
            )
            dao.saveMedia(cache.copy(status = "completed", retryCount = 0, nextRetryAt = 0L))
            return false
        }
        Log.d(TAG, "📋 Needs retry: ${item.id} (status=${cache.status})")
        return true
    }

}
