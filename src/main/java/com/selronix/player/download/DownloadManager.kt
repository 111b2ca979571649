package com.selronix.player.download

import android.content.Context
import android.util.Log
import database.AppDatabase
import app.device.MediaStorage
import app.device.PreferencesManager
import app.layout.download.LayoutDownloader
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class DownloadManager(
    private val context: Context,
    private val reporter: DownloadStatusReporter
) {
    /** Modo playback: downloads com concorrência reduzida. */
    @Volatile var isPlaybackMode: Boolean = false

    private val dao: AppDao = AppDatabase.getDao(context)
    private val api: PlayTVApi = ApiClient.api
    private val prefs = PreferencesManager(context)
    /**
     * SupervisorJob lets one failing coroutine end without cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val client: OkHttpClient = SslHelper.longTimeoutBuilder().build()
    /** Downloader para layouts; consulta a checagem de rede deste manager. */
    private val layoutDownloader: LayoutDownloader = LayoutDownloader(context).apply {
        // Layout downloads use the same network availability check as media downloads.
        setNetworkCheck { isNetworkAvailable() }
    }

    // In-memory queue
    private val pendingItems = mutableListOf<MediaItem>()
    private val pendingMutex = Mutex()

    // Signal channel — receives a signal each time an item is queued
    private val downloadSignal = Channel<Unit>(Channel.UNLIMITED)

    // IDs marcados para download prioritario.
    private var priorityIds: List<String> = emptyList()

    // Items currently being processed
    private val processingIds = mutableSetOf<String>()
    private val processingMutex = Mutex()

    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS = 1
    private val MAX_CONCURRENT_DOWNLOADS = 3
    private val MAX_RETRIES = 3
    private val MAX_NETWORK_RETRIES = 5  // Retentativas para erros de rede
    private val BASE_RETRY_DELAY_MS = 3_000L
    private val MIN_FREE_DISK_SPACE = 100L * 1024 * 1024  // 100MB

    private val externalNetworkState = java.util.concurrent.atomic.AtomicBoolean(true)
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 2  // Ping apenas após 2 erros de rede
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Int>>()
    private val STAGNANT_PROGRESS_LIMIT = 5  // Detecção de progresso travado
    private val STORAGE_ALERT_INTERVAL_MS = 60L * 60 * 1000  // Alerta de storage 1x/hora
    private val PREF_STORAGE_ROOT = "media_storage_root"
    private val BASE_TIMEOUT_MS = 60_000L
    private val TIMEOUT_PER_MB_MS = 30_000L
    private val MAX_TIMEOUT_MS = 1_800_000L

    // Estimativa padrão de tamanho de arquivo
    private val DEFAULT_FILE_SIZE_ESTIMATE = 50L * 1024 * 1024  // 50MB padrão

    private val activeDownloadCount = AtomicInteger(0)
    private val _activeDownloads = MutableStateFlow(0)
    val activeDownloads: StateFlow<Int> = _activeDownloads.asStateFlow()
    private val downloadSemaphore = Semaphore(3)
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()

    @Volatile private var lastDiskAlertAt: Long = 0L
    @Volatile private var lastStorageAlertAt: Long = 0L

    init {
        // The order matters. Storage is checked before temp cleanup reads the directories, and
        // stuck downloads are reset before the workers start.
        scope.launch {
            ensureWritableStorage()
            cleanupTempFiles()
            resetStuckDownloads()
            startDownloadWorkers()
            updateProgress()
            val storagePath = STORAGE_DIR.absolutePath
            Log.d("DownloadManager", "\u2705 Initialized. Storage: $storagePath (${MediaStorage.getStorageLabel()})")
            if (MediaStorage.isUsingInternalFallback()) {
                RemoteLogger.log(
                    "warning", "storage",
                    "Player operando no armazenamento INTERNO (fallback) - externo sem permissao de escrita"
                )
            }
        }
    }

    private suspend fun addToQueue(item: MediaItem) {
        pendingMutex.withLock {
            // Deduplicates by id only. A re-queued item with changed fields keeps the entry
            // already queued.
            if (pendingItems.none { it.id == item.id }) {
                pendingItems.add(item)
                Log.d("DownloadManager", "\u2795 Queued: ${item.id} (queue size: ${pendingItems.size})")
            }
        }
        // Signals even when the item was a duplicate. The channel is unlimited, so trySend never
        // fails here, and it is sent after the lock is released.
        downloadSignal.trySend(Unit)
    }

    private fun calculateDynamicTimeout(sizeBytes: Long): Long {
        // Integer division floors the size, with a minimum of 1 MB. For example, 1.9 MB counts as
        // 1.
        val sizeMb = (sizeBytes / (1024 * 1024)).coerceAtLeast(1L)
        // 10 MB gives 60_000 + 10 × 30_000 = 360_000 ms. The 30-minute cap is reached at 58 MB.
        return (BASE_TIMEOUT_MS + sizeMb * TIMEOUT_PER_MB_MS).coerceAtMost(MAX_TIMEOUT_MS)
    }

    // Backoff exponencial (expoente limitado a 4), teto de 80s
    private fun calculateRetryDelay(attempt: Int): Long {
        // Attempts 0, 1, 2 and 3 give 3 s, 6 s, 12 s and 24 s. Attempt 4 and above give 48 s.
        val multiplier = 1 shl attempt.coerceAtMost(4)
        return (BASE_RETRY_DELAY_MS * multiplier).coerceAtMost(80_000L)
    }

    // Remove .tmp órfãos com mais de 24h; preserva os que têm bytes salvos para resume
    private suspend fun cleanupTempFiles() {
        try {
            var cleaned = 0
            var preserved = 0
            val allMedia = dao.getAllMedia()
            for (dir in listOf(STORAGE_DIR, CONTENT_DIR)) {
                // listFiles returns null for a missing or unreadable directory, and that directory
                // is skipped.
                val files = dir.listFiles() ?: continue
                for (file in files.filter { it.name.endsWith(".tmp") }) {
                    // "abc.mp4.tmp" becomes "abc". A name with no dot before ".tmp" is used whole.
                    val mediaId = file.name.removeSuffix(".tmp").substringBeforeLast(".")
                    val cache = allMedia.firstOrNull { it.mediaId == mediaId }
                    // No cache row counts as zero saved bytes, so the file can be deleted once it
                    // is old enough.
                    if ((cache?.downloadedBytes ?: 0L) > 0L) {
                        preserved++
                        Log.d(
                            "DownloadManager",
                            "\ud83d\udd12 Preserving temp file for resume: ${file.name} (${cache?.downloadedBytes ?: 0L}B)"
                        )
                    } else if (System.currentTimeMillis() - file.lastModified() > 86_400_000L && file.delete()) {
                        cleaned++
                    }
                }
            }
            if (cleaned > 0 || preserved > 0) {
                Log.d(
                    "DownloadManager",
                    "\ud83e\uddf9 Temp files: cleaned $cleaned orphan, preserved $preserved for resume"
                )
            }
        } catch (e: Exception) {
            // Errors are swallowed so the init sequence still resets downloads and starts the
            // workers.
            Log.e("DownloadManager", "Error cleaning temp files", e)
        }
    }

    // Algoritmo escolhido pelo prefixo do checksum ou pelo tamanho do hex; padrão SHA-256
    private fun computeFileHash(file: File, expectedChecksum: String?): String {
        val algorithm = when {
            // Explicit prefixes are checked before hex length. An unrecognised format falls back
            // to SHA-256.
            expectedChecksum == null -> "SHA-256"
            expectedChecksum.startsWith("md5:", ignoreCase = true) -> "MD5"
            expectedChecksum.startsWith("sha256:", ignoreCase = true) -> "SHA-256"
            expectedChecksum.startsWith("sha1:", ignoreCase = true) -> "SHA-1"
            extractChecksumValue(expectedChecksum).length == 32 -> "MD5"
            extractChecksumValue(expectedChecksum).length == 40 -> "SHA-1"
            extractChecksumValue(expectedChecksum).length == 64 -> "SHA-256"
            else -> "SHA-256"
        }
        val digest = MessageDigest.getInstance(algorithm)
        FileInputStream(file).buffered(8192).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex with two digits per byte, so SHA-256 yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun deleteLayoutContentFiles(layoutId: String) {
        try {
            val dir = MediaStorage.getLayoutContentDir(context)
            if (!dir.exists()) {
                return
            }
            // The trailing underscore keeps layout "12" from matching files of layout "123".
            val prefix = layoutId + "_"
            dir.listFiles { _, name -> name.startsWith(prefix) }?.forEach { file ->
                if (file.delete()) {
                    Log.d("DownloadManager", "\ud83d\uddd1\ufe0f Layout orphan removed: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error deleting layout contents for $layoutId", e)
        }
    }
}
