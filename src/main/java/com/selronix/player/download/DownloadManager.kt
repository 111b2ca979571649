package com.selronix.player.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.util.Log
import app.device.LocationFileManager
import app.device.MediaStorage
import app.device.PreferencesManager
import app.layout.download.LayoutDownloader
import app.layout.parser.LayoutParser
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.sync.api.ServerConfig
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlin.math.max

// Manages media downloads: network reachability probing, progress reporting,
// validation of downloaded content and cleanup of obsolete files.
class DownloadManager(
    private val context: Context,
    internal val reporter: DownloadStatusReporter
) {

    companion object {
        private const val TAG = "DownloadManager"

        @Volatile private var INSTANCE: DownloadManager? = null

        /** One instance per process: a second one would run its own workers over the same rows. */
        fun getInstance(context: Context): DownloadManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: context.applicationContext.let { DownloadManager(it, DownloadStatusReporter(it)) }.also { INSTANCE = it }
        }
    }

    /** Modo playback: downloads com concorrência reduzida. */
    @Volatile internal var isPlaybackMode: Boolean = false

    internal val dao: AppDao = AppDatabase.getDatabase(context).appDao()
    private val api: PlayTVApi = ApiClient.api
    private val prefs = PreferencesManager(context)
    /**
     * SupervisorJob lets one failing coroutine end without cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal val client: OkHttpClient = SslHelper.longTimeoutBuilder().build()
    /** Downloader para layouts; consulta a checagem de rede deste manager. */
    private val layoutDownloader: LayoutDownloader = LayoutDownloader(context).apply {
        // Layout downloads use the same network availability check as media downloads.
        networkCheck = { isNetworkAvailable() }
    }

    // In-memory queue
    internal val pendingItems = mutableListOf<MediaItem>()
    internal val pendingMutex = Mutex()

    // Signal channel — receives a signal each time an item is queued
    internal val downloadSignal = Channel<Unit>(Channel.UNLIMITED)

    // IDs marcados para download prioritario.
    private var priorityIds: List<String> = emptyList()

    // Items currently being processed
    internal val processingIds = mutableSetOf<String>()
    internal val processingMutex = Mutex()

    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS = 1
    private val MAX_CONCURRENT_DOWNLOADS = 3
    internal val MAX_RETRIES = 10
    internal val MAX_NETWORK_RETRIES = 30   // Tentativas extras para erros de rede
    private val BASE_RETRY_DELAY_MS = 3_000L
    internal val MIN_FREE_DISK_SPACE = 50 * 1024 * 1024L // 50MB

    // Sinal de rede externo: quando true, isNetworkAvailable() retorna direto sem consultar o ConnectivityManager.
    private val externalNetworkState = java.util.concurrent.atomic.AtomicBoolean(false)
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 2  // Ping apenas após 2 erros de rede
    // 📈 MARCA D'ÁGUA de progresso por mídia: maior downloadedBytes já atingido + há quantas falhas
    // seguidas não passa a marca. Progresso que NÃO supera a marca conta como estagnado.
    private val bestProgress = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Int>>()
    private val STAGNANT_PROGRESS_LIMIT = 4
    private val STORAGE_ALERT_INTERVAL_MS = 60L * 60 * 1000  // Alerta de storage 1x/hora
    private val PREF_STORAGE_ROOT = "media_storage_root"
    private val BASE_TIMEOUT_MS = 60_000L
    private val TIMEOUT_PER_MB_MS = 30_000L
    private val MAX_TIMEOUT_MS = 1_800_000L

    // Estimativa de tamanho quando o backend não informa o file_size.
    // Usado para o check de espaço livre não ser burlado por fileSize=null.
    internal val DEFAULT_FILE_SIZE_ESTIMATE = 100L * 1024 * 1024

    internal val activeDownloadCount = AtomicInteger(0)
    private val _activeDownloads = MutableStateFlow(0)
    val activeDownloads: StateFlow<Int> = _activeDownloads.asStateFlow()
    internal val downloadSemaphore = Semaphore(MAX_CONCURRENT_DOWNLOADS)
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()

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
     * Resolved on every access, so a storage root switch takes effect on the next use.
     */
    private val STORAGE_DIR: File get() = MediaStorage.getMediaDir(context)
    private val CONTENT_DIR: File get() = MediaStorage.getContentDir(context)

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
            if (MediaStorage.getUsingFallback()) {
                RemoteLogger.log(
                    "warning", "storage",
                    "Player operando no armazenamento INTERNO (fallback) - externo sem permissao de escrita"
                )
            }
        }
    }

    internal suspend fun addToQueue(item: MediaItem) {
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

    internal fun calculateDynamicTimeout(sizeBytes: Long): Long {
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
            val dir = MediaStorage.getLayoutsDir(context)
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

    // Baixa um item de mídia: checagem de rede, retomada, streaming para o .tmp,
    // validação, move para o destino final e tratamento de erro.
    suspend fun downloadItem(item: MediaItem) {
        // Itens de layout (moduleId 101) seguem um fluxo próprio.
        if (item.moduleId == 101) {
            downloadLayoutItem(item)
            return
        }

        val extension = guessExtension(item.url)
        val fileName = "${item.id}.$extension"
        
        // Conteúdo HTML é salvo no CONTENT_DIR; o restante no STORAGE_DIR.
        val isHtml = extension.lowercase() == "html" 

        val targetDir = if (isHtml) CONTENT_DIR else STORAGE_DIR
        val file = File(targetDir, fileName)
        val tmpFile = File(targetDir, "$fileName.tmp")
        // Posição repassada ao handleDownloadError: 0 até a resposta ser aceita, depois o byte inicial
        var resumeFrom = 0L

        try {
            // Network pre-check com até 2 novas tentativas
            if (!isNetworkAvailable()) {
                Log.w("DownloadManager", "⚠️ First network check failed for ${item.id}, retrying in 3s...")
                kotlinx.coroutines.delay(3000)
                if (!isNetworkAvailable()) {
                    Log.w("DownloadManager", "⚠️ Second network check failed, retrying in 5s with TCP ping...")
                    kotlinx.coroutines.delay(5000)
                    if (!isNetworkAvailable()) {
                        throw Exception("No network connectivity")
                    }
                }
                Log.d("DownloadManager", "✅ Network available after retry for ${item.id}")
            }

            // Disk space pre-check (usa a estimativa padrão quando fileSize é null)
            val estimatedSize = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
            // With no fileSize the 100 MB estimate is checked instead. The check covers the whole
            // file even when part of it is already in the .tmp.
            if (!hasSufficientDiskSpace(estimatedSize)) {
                throw Exception("Insufficient disk space (need ${estimatedSize / (1024 * 1024)}MB)")
            }

            val existing = dao.getMedia(item.id)
            val attemptCount = existing?.retryCount ?: 0

            var startByte = 0L
            var resuming = false

            // Resume detection
            if (tmpFile.exists()) {
                val existingTmpSize = tmpFile.length()
                val totalSize = item.fileSize
                if (existingTmpSize > 0) {
                    // Um .tmp que já alcança o tamanho esperado do arquivo é descartado.
                    if (totalSize != null && totalSize > 0 && existingTmpSize >= totalSize) {
                        tmpFile.delete()
                        android.util.Log.w("DownloadManager", "⚠️ .tmp inconsistente (${existingTmpSize}B >= esperado ${totalSize}B), recomeçando ${item.id}")
                    } else {
                        Log.d("DownloadManager", "🔄 Resuming download from byte $existingTmpSize for ${item.id}")
                        startByte = existingTmpSize
                        resuming = true
                    }
                }
            }

            // The attempt number is the stored retryCount plus one. It is 1 for an item with no
            // record.
            Log.d("DownloadManager", "⬇️ Starting download: ${item.id} (attempt ${attemptCount + 1})" + if (resuming) " [RESUMING]" else "")

            val mediaCache = com.selronix.player.persistence.MediaCache(
                mediaId = item.id,
                fileName = fileName,
                filePath = file.absolutePath,
                expectedSize = item.fileSize ?: 0L,
                downloadedBytes = startByte,
                status = "downloading",
                lastAccessed = System.currentTimeMillis(),
                checksum = item.checksum,
                layoutVersion = item.layoutVersion,
                contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true,
                serverUrl = item.url,
                serverUpdatedAt = item.updatedAt,
                retryCount = attemptCount,
                actualSize = startByte,
                lastDownloadTime = System.currentTimeMillis()
            )
            // The row is saved as "downloading" before the request goes out, so an interrupted run
            // still leaves a record with the resume offset.
            dao.saveMedia(mediaCache)

            updateProgress()
            updateFileProgress(item.id, fileName, startByte, item.fileSize ?: 0L)

            val requestBuilder = Request.Builder()
                .url(item.url)
                .header("User-Agent", "PlayTV-Android/2.0")

            if (resuming) {
                requestBuilder.header("Range", "bytes=$startByte-")
            }

            // execute() blocks, so the call runs on the IO dispatcher.
            val response: Response = withContext(Dispatchers.IO) {
                client.newCall(requestBuilder.build()).execute()
            }

            val httpCode = response.code

            if (!response.isSuccessful) {
                response.close()
                // These codes end the item without an exception and set retryCount to MAX_RETRIES.
                // Any other non-2xx status is thrown with resumeFrom still 0 and the .tmp kept.
                if (httpCode in listOf(400, 401, 403, 404, 410, 451)) {
                    Log.e("DownloadManager", "🚫 HTTP $httpCode - Permanent failure for ${item.id}")
                    val failedCache = mediaCache.copy(
                        status = "failed_permanent",
                        retryCount = MAX_RETRIES
                    )
                    dao.saveMedia(failedCache)
                    // Falha permanente: descarta o .tmp e encerra sem novas tentativas
                    if (tmpFile.exists()) tmpFile.delete()
                    return
                }
                throw Exception("HTTP $httpCode: ${response.message}")
            }

            // Servidor ignorou o Range: recomeça do zero
            if (startByte > 0L && httpCode != 206) {
                Log.w("DownloadManager", "⚠️ Server doesn't support Range requests. Restarting download.")
                if (tmpFile.exists()) tmpFile.delete()
                startByte = 0L
            }

            if (httpCode == 206 && startByte > 0L) {
                val contentRange = response.header("Content-Range")
                // "bytes 1000-1999/5000" becomes "1000-1999/5000", then "1000". The result must
                // equal startByte.
                val serverStart = contentRange
                    ?.replace("bytes ", "")
                    ?.substringBefore("-")
                    ?.trim()
                    ?.toLongOrNull()
                // The .tmp is deleted before throwing, so the next attempt starts from byte zero.
                if (serverStart == null || serverStart != startByte) {
                    Log.w("DownloadManager", "⚠️ Content-Range divergente p/ ${item.id} (esperado $startByte, veio $serverStart). Recomecando do zero.")
                    response.close()
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("Content-Range mismatch")
                }
            }

            // From here on, failures are reported with the offset this attempt started from. That
            // offset is 0 if the server ignored the Range.
            resumeFrom = startByte
            val responseBody = response.body ?: throw Exception("Empty response body")

            // Com 206 (resume), contentLength é o delta. Calcular total = startByte + delta.
            val contentLength = responseBody.contentLength()
            // For example, a resume from 1,000,000 with a 206 body of 4,000,000 bytes gives
            // 5,000,000. An unknown length (-1) gives 0.
            val totalSize = when {
                httpCode == 206 && contentLength > 0 -> startByte + contentLength
                httpCode != 206 && contentLength > 0 -> contentLength
                else -> 0L
            }
            val expectedMetadataSize = if (totalSize > 0) totalSize else (item.fileSize ?: 0L)

            // Streaming com buffer de 32KB; metadados salvos a cada 512KB ou a cada 5s
            val inputStream = responseBody.byteStream()
            // The file is appended only while startByte is still above zero. After an ignored
            // Range, resuming stays true but startByte is 0, so the .tmp is truncated.
            val outputStream = FileOutputStream(tmpFile, resuming && startByte > 0)
            var finalTotal = 0L
            try {
                val buffer = ByteArray(32 * 1024)
                var bytesRead: Int
                var currentBytes = startByte
                var bytesSinceLastFlush = 0L
                var lastHeartbeat = System.currentTimeMillis()

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    currentBytes += bytesRead
                    bytesSinceLastFlush += bytesRead

                    val now = System.currentTimeMillis()

                    // Salva o progresso quando passam de 512KB ou de 5s desde o último save
                    if (bytesSinceLastFlush > 512 * 1024L || (now - lastHeartbeat) > 5000) {
                        val updatedCache = mediaCache.copy(
                            actualSize = currentBytes,
                            downloadedBytes = currentBytes,
                            lastDownloadTime = now
                        )
                        dao.saveMedia(updatedCache)
                        bytesSinceLastFlush = 0L
                        lastHeartbeat = now
                        updateFileProgress(item.id, fileName, currentBytes, expectedMetadataSize)
                    }
                }

                outputStream.flush()
                
                // Salva totalBytes REAL atualizado
                finalTotal = tmpFile.length()
                dao.saveMedia(mediaCache.copy(
                    actualSize = finalTotal,
                    downloadedBytes = finalTotal,
                    lastDownloadTime = System.currentTimeMillis()
                ))

                // A short file keeps its .tmp so the next attempt can resume. A file longer than
                // expected is deleted because it cannot be resumed.
                if (totalSize > 0 && finalTotal != totalSize) {
                    if (finalTotal > totalSize && tmpFile.exists()) {
                        tmpFile.delete()
                    }
                    throw Exception("Download incompleto: ${finalTotal}B de ${totalSize}B")
                }

                // Size validation against the metadata runs only when the server sent no usable
                // length.
                if (totalSize == 0L) {
                    if (!validateDownloadedSize(item, finalTotal, expectedMetadataSize)) {
                        throw Exception("Size validation failed")
                    }
                }

                // Valida o conteúdo do .tmp antes do moveFile e do checksum
                if (!validateContent(tmpFile, extension, finalTotal)) {
                    throw Exception("Content validation failed")
                }
            } catch (e: Throwable) {
                // Fecha os streams e a resposta antes de propagar a falha
                try { outputStream.close() } catch (_: Exception) {}
                try { inputStream.close() } catch (_: Exception) {}
                response.close()
                throw e
            }

            try { outputStream.close() } catch (_: Exception) {}
            try { inputStream.close() } catch (_: Exception) {}
            response.close()

            // Confere que o .tmp ainda existe e não está vazio
            if (!tmpFile.exists() || tmpFile.length() == 0L) {
                throw Exception("Temp file invalid after download")
            }

            // Obtém o tamanho antes do moveFile
            val tmpSizeForStatus = tmpFile.length()
            Log.d("DownloadManager", "📦 Temp file ready: ${tmpFile.name} ($tmpSizeForStatus bytes)")
            
            // Move para o arquivo final
            if (!moveFile(tmpFile, file)) {
                throw Exception("Failed to move file to final location")
            }

            // Verificação de checksum: em divergência apaga os arquivos e falha para novo download.
            val finalHash = try {
                computeFileHash(file, item.checksum)
            } catch (_: Exception) {
                null
            }

            // Conteúdo dinâmico não passa pela verificação de checksum.
            val isDynamicContent = item.isDynamicContent == true
            val expectedFromServer = item.checksum?.let { extractChecksumValue(it) }
            // Both files are deleted, so a retry cannot resume from a corrupt prefix.
            if (!isDynamicContent && expectedFromServer != null && 
                expectedFromServer.isNotEmpty() && finalHash != null && 
                expectedFromServer != finalHash) {
                Log.e("DownloadManager", "❌ Checksum mismatch ${item.id}: esperado=$expectedFromServer, obtido=$finalHash. Apagando e re-baixando.")
                com.selronix.player.monitoring.RemoteLogger.log("warning", "download", "Checksum invalido midia ${item.id} - re-baixando")
                if (file.exists()) file.delete()
                if (tmpFile.exists()) tmpFile.delete()
                throw Exception("Checksum mismatch")
            }
            val resolvedChecksum = finalHash ?: item.checksum

            // Salva COMPLETED com o tamanho capturado antes do move
            val finalCache = mediaCache.copy(
                actualSize = tmpSizeForStatus,
                downloadedBytes = tmpSizeForStatus,
                status = "completed",
                checksum = resolvedChecksum,
                retryCount = 0,
                lastDownloadTime = 0L
            )
            dao.saveMedia(finalCache)

            // The entry is removed here when the download completes.
            bestProgress.remove(item.id)
            updateProgress()

            val resumeLabel = if (resuming) " [RESUMED]" else ""
            Log.d("DownloadManager", "✅ Downloaded: ${item.id} ($tmpSizeForStatus bytes)$resumeLabel")
            com.selronix.player.monitoring.RemoteLogger.log("info", "download", "Concluido midia ${item.id} (${tmpSizeForStatus}B)${if (resuming) " [retomado]" else ""}")

            // Reportar sucesso ao backend com o tamanho capturado
            reporter.reportSuccess(
                mediaId = item.id,
                fileSize = tmpSizeForStatus
            )

            // Conteúdo HTML: garante o arquivo de localização
            if (extension.lowercase() == "html") {
                ensureLocationFile()
            }

        } catch (e: Exception) {
            Log.e("DownloadManager", "❌ Failed ${item.id}: ${e.message}")
            // Falha na validação de conteúdo: remove o .tmp
            if (e.message?.contains("Content validation failed") == true && tmpFile.exists()) {
                tmpFile.delete()
            }
            handleDownloadError(item, e, resumeFrom)
        } finally {
            // Garante que a barra de progresso do arquivo desapareça mesmo em erro
            removeFileProgress(item.id)
        }
    }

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
                mediaId = item.id,
                fileName = filename,
                filePath = finalFile.absolutePath,
                expectedSize = 0, actualSize = 0,
                downloadedBytes = 0,
                status = "downloading",
                lastAccessed = System.currentTimeMillis(),
                checksum = item.checksum,
                layoutVersion = item.layoutVersion,
                contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true,
                serverUrl = item.url,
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
            val forceRefresh = existing?.status == "completed"
            val processedJson = layoutDownloader.downloadLayout(
                edition, layoutJson, item.id, forceRefresh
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
                    actualSize = sizeBytes,
                    retryCount = 0
                )
            )
            updateProgress()
            Log.d(TAG, "✅ Downloaded Layout: ${item.id} ($sizeBytes bytes)")
            reporter.reportSuccess(item.id, fileSize = sizeBytes)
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

    internal suspend fun getNextItem(): MediaItem? = pendingMutex.withLock {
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

    internal fun ensureWorkersRunning() {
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

    private fun guessExtension(url: String): String {
        val noFrag = url.substringBefore('#').substringBefore('?')
        val last = noFrag.trimEnd('/').substringAfterLast('.', "")
            .lowercase()
            .filter { it.isLetterOrDigit() }
            .take(6)
        return last.ifEmpty { "dat" }
    }

    internal suspend fun handleDownloadError(
        item: MediaItem,
        error: Exception,
        bytesBefore: Long = 0
    ) {
        val existing = dao.getMedia(item.id)

        // ⚠️ Erro de permissão de armazenamento é tratado antes do cálculo de progresso: se a escrita
        // voltou a funcionar, a mídia é re-enfileirada sem consumir tentativa.
        if (isStoragePermissionError(error)) {
            if (!ensureWritableStorage()) {
                Log.e("DownloadManager", "⛔ ${item.id}: nenhum armazenamento aceita escrita")
                // anti-spam: no máximo um alerta remoto por STORAGE_ALERT_INTERVAL_MS
                val now = System.currentTimeMillis()
                // At most one storage alert per hour is sent, measured from the last alert
                // actually sent.
                if (now - lastStorageAlertAt >= STORAGE_ALERT_INTERVAL_MS) {
                    lastStorageAlertAt = now
                    RemoteLogger.log("error", "storage",
                        "SEM PERMISSAO DE ESCRITA em nenhum armazenamento (nem externo nem interno). " +
                        "Nao e falha de download nem de rede. Corrigir no aparelho: " +
                        "Configuracoes > Apps > PlayTVi > Armazenamento > Limpar dados (repareia a tela), " +
                        "ou reinstalar o APK.")
                }
                // fall-through: segue para o tratamento normal de falha abaixo

            } else {
                // 🔁 escrita AGORA funciona => o destino mudou desde a falha:
                // NÃO incrementar retryCount, NÃO etiquetar network_error, NÃO agendar backoff.
                Log.w("DownloadManager", "🔁 ${item.id}: sem escrita no destino — armazenamento " +
                    "reconfigurado, re-enfileirando sem contar tentativa")
                // The retry count is reset only when a stored row exists. An item with no row is
                // still requeued, with no record written.
                existing?.let { dao.saveMedia(it.copy(status = "pending_retry", retryCount = 0)) }
                // Re-enfileira direto, sem backoff
                scope.launch { addToQueue(item) }
                // The early return skips the server report, the remote log and the backoff, so
                // this path never spends an attempt.
                return
            }
        }

        // ✅ DETERMINAR TIPO DE ERRO
        val isNetworkError = isNetworkError(error)

        // 🔥 Extensão REAL baseada na URL
        val extension = guessExtension(item.url)
        val fileName = "${item.id}.$extension"

        // HTML vai para CONTENT_DIR, o resto para STORAGE_DIR
        val isHtmlFile = extension.lowercase() == "html"
        // The .tmp is looked up in the directory chosen by the extension. If the file lives
        // elsewhere, downloadedBytes reads 0 and only the stored progress remains.
        val storageDir = if (isHtmlFile) CONTENT_DIR else STORAGE_DIR
        val tempFile = File(storageDir, "$fileName.tmp")
        val downloadedBytes = if (tempFile.exists()) tempFile.length() else 0L
        
        // Progresso: o maior entre o já registrado e o .tmp em disco
        val currentDownloadedBytes = maxOf(existing?.downloadedBytes ?: 0L, downloadedBytes)
        val actualSize = maxOf(existing?.actualSize ?: 0L, downloadedBytes)
        val existingFilePath = existing?.filePath ?: ""
        val existingRetryCount = existing?.retryCount ?: 0
        
        // ✅ PASSO 1: Verificar se houve progresso real (incluindo progresso anterior)
        val hadProgress = currentDownloadedBytes > bytesBefore
        val networkWithoutProgress = isNetworkError && !hadProgress
        
        // 🔥 Marca d'água — progresso que NÃO supera o maior já visto conta como estagnado
        val best = bestProgress[item.id]
        val (bestBytes, flatCount) = best ?: (0L to 0)
        val newBest = maxOf(bestBytes, currentDownloadedBytes)
        // With no entry yet the count starts at 0. It resets whenever the watermark rises. For
        // example, with best (2048KB, 3) and a current 2048KB, the count becomes 4 and reaches
        // STAGNANT_PROGRESS_LIMIT.
        val newFlatCount = if (best == null) 0
            else if (newBest > bestBytes) 0
            else flatCount + 1
        bestProgress[item.id] = newBest to newFlatCount
        // Only network errors that did report progress can be stagnant. Network errors without
        // progress already count through networkWithoutProgress.
        val progressStagnant = isNetworkError && hadProgress && newFlatCount >= STAGNANT_PROGRESS_LIMIT
        if (progressStagnant) {
            Log.w("DownloadManager", "⛔ ${item.id}: progresso estagnado há $newFlatCount tentativas " +
                    "(marca=${newBest/1024}KB) — passando a contar retry")
        }

        // ✅ PASSO 2: DETERMINAR SE CONTA COMO RETRY
        // - Erros não-rede sempre contam. Rede: conta quando NÃO houve progresso, OU quando houve
        //   mas está preso (estagnação entre tentativas).
        val shouldIncrementRetry = if (isNetworkError) {
            networkWithoutProgress || progressStagnant
        } else {
            true  // Erros não-rede sempre contam como retry
        }
        val retryCount = if (shouldIncrementRetry) {
            existingRetryCount + 1  // ✅ Incrementar tentativa
        } else {
            existingRetryCount  // ✅ NÃO contar tentativas de rede com progresso
        }

        // ✅ Erros de rede sem progresso (ou presos) acumulam com limite maior
        // ✅ Erros de rede com progresso nunca viram falha permanente
        val shouldMarkFailed = if (isNetworkError) {
            // Network failures without progress become permanent only at MAX_RETRIES +
            // MAX_NETWORK_RETRIES = 40 attempts. Other errors become permanent at 10.
            if (networkWithoutProgress || progressStagnant) {
                // Sem progresso (ou preso) em erro de rede: tentar mais vezes (limite maior)
                retryCount >= (MAX_RETRIES + MAX_NETWORK_RETRIES)
            } else {
                // Com progresso: não marca falha permanente
                false
            }
        } else {
            retryCount >= MAX_RETRIES
        }

        // ✅ STATUS: failed_permanent ao atingir o limite, senão "error"
        val status = if (shouldMarkFailed) "failed_permanent" else "error"
        val errorType = if (isNetworkError) "network_error" else "download_error"

        // ✅ LOG
        val retryMessage = if (isNetworkError)
            "network retry (count preserved at $existingRetryCount)"
        else
            "attempt $retryCount/$MAX_RETRIES"
        Log.e("DownloadManager", "❌ Download failed ${item.id}: ${error.message} ($retryMessage)${if (isNetworkError) " [NETWORK ERROR - won't count as retry]" else ""}${if (currentDownloadedBytes > 0) " [preserved ${currentDownloadedBytes / 1024}KB]" else ""}")

        // 🚨 MONITORAMENTO REMOTO: erro de rede → warning; demais erros → error.
        RemoteLogger.log(
            type = if (isNetworkError) "warning" else "error",
            tag = "download",
            message = "Falha midia ${item.id}: ${error.message ?: "?"}" +
                    (if (isNetworkError) " [rede/transiente - vai retomar]"
                     else " [tentativa $retryCount/$MAX_RETRIES]") +
                    (if (currentDownloadedBytes > 0) " [parcial ${currentDownloadedBytes / 1024}KB salvo]" else "")
        )

        // ✅ REPORTAR FALHA AO SERVIDOR
        reporter.reportFailure(
            mediaId = item.id,
            errorType = errorType,
            errorMessage = error.message ?: "Unknown error",
            details = "url=${item.url} retry=$retryCount",
            attempts = retryCount
        )
        
        // ✅ LIMPAR ARQUIVO TEMP APENAS SE FALHA PERMANENTE
        if (status == "failed_permanent" && tempFile.exists()) {
            // The partial file is removed only on permanent failure, and the saved row below sets
            // downloadedBytes to 0 to match.
            tempFile.delete()
            Log.d("DownloadManager", "🗑️ Deleted temp file for permanent failure: ${item.id}")
        }
        
        // ✅ SALVAR ERRO
        val erroDownload = MediaCache(
            mediaId = item.id,
            fileName = fileName,
            filePath = existingFilePath,
            expectedSize = item.fileSize ?: 0,
            actualSize = actualSize,  // ✅ USAR PROGRESSO REAL
            status = status,
            lastAccessed = System.currentTimeMillis(),
            checksum = item.checksum,
            layoutVersion = item.layoutVersion,
            contentUpdatedAt = item.contentUpdatedAt,
            isDynamicContent = item.isDynamicContent == true,
            serverUrl = item.url,
            serverUpdatedAt = item.updatedAt,
            retryCount = retryCount,
            downloadedBytes = if (status == "failed_permanent") 0 else currentDownloadedBytes,
            lastDownloadTime = existing?.lastDownloadTime ?: 0  // ✅ STAMP INALTERADO — falha não sincroniza conteúdo
        )
        
        // The row is written before the retry is launched, so the retry sees the updated status
        // and count.
        dao.saveMedia(erroDownload)
        
        // ✅ AGENDAR RETRY APENAS SE NÃO FOR FALHA PERMANENTE
        if (status == "error") {
            val delay = if (isNetworkError) {
                // Backoff local para falhas de rede
                val baseDelay = calculateRetryDelay(consecutiveNetworkFailures.get().coerceAtMost(4))
                baseDelay.coerceAtLeast(10000L) // Mínimo de 10s para backoff de rede repetitivo
            } else {
                // Usar backoff exponencial para erros normais
                calculateRetryDelay(retryCount)
            }
            val retryType = if (isNetworkError) " [network retry]" else ""
            val resumeInfo = if (currentDownloadedBytes > 0) " (will resume from ${currentDownloadedBytes/1024}KB)" else ""
            Log.d("DownloadManager", "🔄 Scheduling retry for ${item.id} in ${delay/1000}s$retryType$resumeInfo")
            // The retry runs on a separate coroutine, so this function returns without waiting for
            // the delay.
            scope.launch { retryAfterDelay(item, delay) }
        }
    }
    
    private fun hasSufficientDiskSpace(requiredBytes: Long = 0): Boolean {
        return try {
            val freeSpace = StatFs(STORAGE_DIR.absolutePath).availableBytes
            // The required space is the item size plus a 50MB reserve (52,428,800 bytes). For
            // example, 200MB required means 250MB must be free. The floor keeps a negative
            // requiredBytes from lowering the reserve.
            val requiredSpace = (requiredBytes + MIN_FREE_DISK_SPACE).coerceAtLeast(MIN_FREE_DISK_SPACE)
            
            if (freeSpace < requiredSpace) {
                Log.e("DownloadManager", "⚠️ Low disk space: ${freeSpace / 1024 / 1024}MB available, need ${requiredSpace / 1024 / 1024}MB")
                // 🚨 MONITORAMENTO REMOTO: disco cheio impede novos downloads.
                // Anti-spam: reportar no máx. 1 vez/hora.
                val now = System.currentTimeMillis()
                // Disk alerts have their own timestamp, so they are limited independently of
                // storage alerts.
                if (now - lastDiskAlertAt > 60 * 60 * 1000L) {
                    lastDiskAlertAt = now
                    RemoteLogger.log(
                        "error",
                        "download",
                        "DISCO CHEIO: ${freeSpace / 1024 / 1024}MB livres, precisa ${requiredSpace / 1024 / 1024}MB — downloads bloqueados, conteudo novo nao sera baixado"
                    )
                }
                return false
            }
            true
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error checking disk space", e)
            true // Assume OK on error
        }
    }
    
    private suspend fun isInQueue(itemId: String): Boolean {
        // withLock releases the mutex even on the early return from inside the block.
        pendingMutex.withLock {
            return pendingItems.any { it.id == itemId }
        }
    }
    
    // Detecção de rede online (com fallback)
    internal fun isNetworkAvailable(): Boolean {
        // Sinal externo de rede é honrado já no caminho rápido, sem zerar o contador.
        if (externalNetworkState.get()) {
            // The counter is not touched here, so consecutive failures seen before the external
            // signal are still counted once it turns off.
            return true
        }

        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // Método primário: activeNetwork
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    // Any check that finds internet clears the failure counter, so the TCP ping
                    // only follows an unbroken run of failures.
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }
            
            // Fallback: verificar todas as redes disponíveis
            // Alguns dispositivos retornam activeNetwork=null mas ainda têm conectividade via allNetworks
            val allNetworks = connectivityManager.allNetworks
            for (network in allNetworks) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    Log.d("DownloadManager", "🌐 Network found via allNetworks (activeNetwork was null)")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }
            
            // Se ConnectivityManager falha após N tentativas, fazer ping TCP real!
            val fails = consecutiveNetworkFailures.incrementAndGet()
            if (fails >= MAX_NETWORK_FAILURES_BEFORE_PING) {
                if (tcpPingCheck()) {
                    Log.w("DownloadManager", "🌐 ConnectivityManager reports no network, but TCP ping succeeded! Device has internet.")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }
            
            Log.w("DownloadManager", "🔴 All network checks failed (attempt #$fails)")
            false
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error checking network", e)
            // On an exception the result is false, but the failure counter is not incremented.
            false
        }
    }
    
    private fun isNetworkError(e: Exception): Boolean {
        // A null message becomes an empty string, so only the exception-type checks at the end can
        // classify it. The message is lowercased, so the phrase matches ignore case.
        val msg = e.message?.lowercase() ?: ""
        return msg.contains("no network") ||
                (msg.contains("network") && msg.contains("unreachable")) ||
                msg.contains("unable to resolve host") ||
                msg.contains("failed to connect") ||
                msg.contains("connection reset") ||
                msg.contains("connection refused") ||
                msg.contains("download timeout") ||
                msg.contains("timed out") ||
                msg.contains("timeout") ||
                (msg.contains("socket") && (msg.contains("closed") || msg.contains("exception"))) ||
                msg.contains("broken pipe") ||
                msg.contains("econnrefused") ||
                msg.contains("ehostunreach") ||
                msg.contains("enetunreach") ||
                msg.contains("unexpected end of stream") ||
                msg.contains("end of stream") ||
                msg.contains("incompleto") ||
                // Conexão derrubada no meio da transferência
                msg.contains("stream was reset") ||
                msg.contains("connection closed") ||
                msg.contains("ssl handshake aborted") ||
                msg.contains("connection abort") ||
                msg.contains("recvfrom failed") ||
                msg.contains("software caused connection abort") ||
                e is UnknownHostException ||
                e is ConnectException ||
                e is SocketTimeoutException ||
                e is NoRouteToHostException ||
                e is SSLException ||
                e is EOFException
    }

    /**
     * Detecta erros de PERMISSÃO de storage pela mensagem da exceção; delega para MediaStorage.
     */
    private fun isStoragePermissionError(e: Exception): Boolean {
        return MediaStorage.isPermissionError(e.message)
    }

    private suspend fun migrateFromPreviousRootIfChanged() {
        try {
            val currentRoot = MediaStorage.getStorageRoot(context)
            val previousRoot = prefs.getPrefOrDefault(PREF_STORAGE_ROOT, "")
            // On the first run there is nothing to migrate, so only the current root is recorded.
            if (previousRoot.isEmpty()) {
                // Nenhuma raiz registrada ainda: apenas registra (não há legado para migrar)
                rememberRoot(currentRoot)
                return
            }
            // Roots are compared by absolute path, so two spellings of the same directory would
            // count as a change.
            if (previousRoot == currentRoot.absolutePath) return // raiz estável — nada a fazer
            val legacy = File(previousRoot)
            Log.w(TAG, "🔀 Raiz mudou entre execuções: $previousRoot → ${currentRoot.absolutePath}")
            RemoteLogger.log(
                "warning", "storage",
                "Raiz de armazenamento mudou entre execucoes ($previousRoot -> ${currentRoot.absolutePath}) - migrando arquivos"
            )
            // The old root is unreachable or gone. The new root is still recorded so later starts
            // stop retrying a path that cannot be read.
            if (!legacy.isDirectory) {
                Log.w(TAG, "raiz anterior inacessível, nada a migrar: $previousRoot")
                rememberRoot(currentRoot)
                return
            }
            migrateStorage(legacy, currentRoot)
            // Atualiza o ponteiro após a migração para próximas execuções ficarem estáveis
            rememberRoot(currentRoot)
        } catch (e: Exception) {
            // Any failure lands here before the root is recorded, so the next start compares
            // against the old root again.
            Log.e(TAG, "Erro ao checar troca de raiz", e)
        }
    }

    /**
     * Migra os arquivos baixados da raiz antiga para a nova, no dispatcher de IO.
     */
    private suspend fun migrateStorage(legacy: File, dest: File) {
        withContext(Dispatchers.IO) {
            // The old root is kept only when the body reports false and the old root still lists
            // files. A null listFiles() (not a directory, or an I/O error) counts as empty and
            // lets the delete go ahead.
            val migrated = migrateStorageBody(legacy, dest)

            // Se a raiz antiga ainda tem arquivos, ela é mantida para nova tentativa no próximo start
            if (!migrated && !legacy.listFiles().isNullOrEmpty()) {
                Log.w(TAG, "⚠️ Raiz anterior ainda tem arquivos (movimento parcial) — retida para retry no próximo start")
                RemoteLogger.log("warning", "storage",
                    "movimento parcial, retida a raiz anterior para retry no proximo start (${legacy.listFiles()?.size ?: 0} arquivos em $legacy)")
                return@withContext
            }
            try {
                // Only the media folders go: the old root may also hold other app files (diagnostics,
                // downloaded APKs). deleteRecursively() reports failure by returning false rather
                // than throwing, so a partial delete reaches neither catch nor log.
                listOf("playtv_media", "PlayTV_Content", "PlayTV_Layouts").forEach { File(legacy, it).deleteRecursively() }
                Log.d(TAG, "🧹 Raiz anterior limpa: $legacy")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Não consegui limpar a raiz antiga: ${e.message}")
                RemoteLogger.log("warning", "storage", "limpeza da raiz antiga falhou: ${e.message}")
            }
        }
    }

    /**
     * Move um arquivo: tenta o rename e, se falhar, copia, verifica o tamanho e só então apaga a origem.
     * Retorna true no sucesso.
     */
    private fun moveFile(src: File, dest: File): Boolean {
        // Any existing destination is deleted first so the rename is not blocked by it. If that
        // delete fails, it is only logged and the move still proceeds.
        try {
            // Remover dest antigo se existir (evita conflito)
            if (dest.exists() && !dest.delete()) {
                Log.w(TAG, "Could not delete existing: ${dest.name}")
            }
            
            // Tentar rename (move do mesmo filesystem)
            if (src.renameTo(dest)) return true
            // The rename fails across filesystems, for example between internal and external
            // storage, so a copy is the fallback.
            Log.w(TAG, "Rename failed, trying copy fallback...")
            
            // Fallback: cópia sobrescrevendo o destino
            src.copyTo(dest, true)
            
            // Verificar se cópia foi bem sucedida
            if (dest.exists() && dest.length() == src.length()) {
                // Only the byte length is checked. A zero-length source passes when the copy is
                // also empty. The result of deleting the source is ignored, so true can come back
                // while the source remains.
                src.delete() // Remover origem apenas se cópia OK
                Log.d(TAG, "Copy fallback successful")
                return true
            }
            
            Log.e(TAG, "Copy verification failed")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Move file failed: ${e.message}")
            return false
        }
    }

    /** Registra a raiz atual como a efetiva, para a próxima execução detectar trocas. Não faz nada em erro. */
    private suspend fun rememberRoot(root: File) {
        try {
            prefs.savePref(PREF_STORAGE_ROOT, root.absolutePath)
        } catch (e: Exception) {
            // If saving fails, the next start still sees the previous root and runs the migration
            // again.
            Log.w(TAG, "não consegui registrar a raiz: ${e.message}")
        }
    }

    private fun removeFileProgress(mediaId: String) {
        // A new map is assigned so the StateFlow sees an unequal value and emits it. Removing an
        // absent id gives an equal map and no emission.
        val current = _activeFileProgress.value.toMutableMap()
        current.remove(mediaId)
        _activeFileProgress.value = current
    }
    
    /**
     * Reseta itens presos de execuções anteriores: downloading e failed_permanent voltam para pending_retry
     * com retryCount zerado; pending_retry e error têm o retryCount zerado quando maior que zero.
     */
    private suspend fun resetStuckDownloads() {
        try {
            // All four lists come from one snapshot. A save that throws partway leaves the earlier
            // rewrites in place.
            val allMedia = dao.getAllMedia()
            val downloading = allMedia.filter { it.status == "downloading" }
            val pendingRetry = allMedia.filter { it.status == "pending_retry" }
            val error = allMedia.filter { it.status == "error" }
            val failedPermanent = allMedia.filter { it.status == "failed_permanent" }
            val totalStuck = downloading.size + pendingRetry.size + error.size + failedPermanent.size
            // This count includes pending_retry and error items whose retryCount is already zero,
            // which are not rewritten.
            if (totalStuck > 0) {
                Log.w(TAG, "🔄 Found $totalStuck stuck/failed downloads. Resetting...")
                // downloading → pending_retry, com retryCount zerado
                downloading.forEach {
                    dao.saveMedia(it.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${it.mediaId} (was downloading)")
                }
                // Só regrava quando há retryCount a zerar
                (pendingRetry + error).forEach {
                    if (it.retryCount > 0) dao.saveMedia(it.copy(retryCount = 0))
                }
                failedPermanent.forEach {
                    dao.saveMedia(it.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${it.mediaId} (was failed_permanent, fresh start)")
                }
                Log.d(TAG, "  ${pendingRetry.size} pending_retry + ${error.size} error: retryCount zerado, re-enfileiram no próximo manifest")
                Log.d(TAG, "  ${failedPermanent.size} failed_permanent items reset for fresh retry")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting stuck downloads", e)
        }
    }
    
    /**
     * Inicia MAX_CONCURRENT_DOWNLOADS workers de download no scope.
     */
    private fun startDownloadWorkers() {
        Log.d(TAG, "🚀 Starting $MAX_CONCURRENT_DOWNLOADS download workers")
        
        // Workers get indexes 0 to MAX_CONCURRENT_DOWNLOADS-1 and run without being awaited. A
        // value of zero or less starts no workers.
        repeat(MAX_CONCURRENT_DOWNLOADS) { workerIndex ->
            scope.launch {
                DownloadWorker(workerIndex, this@DownloadManager).run()
            }
        }
    }
    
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
                    socket.connect(InetSocketAddress(ServerConfig.host(host), ServerConfig.port(port)), 3000)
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
    internal fun updateProgress() {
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
                        totalPending = pending,
                        totalCompleted = completed,
                        averageProgress = global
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
            dao.saveMedia(cache.copy(status = "completed", retryCount = 0))
            return false
        }
        Log.d(TAG, "📋 Needs retry: ${item.id} (status=${cache.status})")
        return true
    }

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
        
        // No network only logs a warning. The manifest is still processed and workers are still
        // started.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "⚠️ Network unavailable. Downloads will be queued but may fail.")
        }
        
        // 1. Report the new grid order
        val mediaIds = medias.map { it.id }
        // The grid order is reported at once, before the database work in the coroutine below.
        reporter.notifyGridChanged(mediaIds)

        // 2. Queue what needs a download: ProcessManifestTask decides per item and wakes the workers
        scope.launch {
            try {
                pendingMutex.withLock {
                    // Update priority cache
                    priorityIds = ArrayList(medias.map { m -> m.id })
                }
                ProcessManifestTask(medias, startTime, this@DownloadManager).run()
                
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
                
                var resetCount = 0
                for (item in items) {
                    // Reset to pending for retry
                    dao.saveMedia(item.copy(status = "pending_retry", retryCount = 0))
                    resetCount++
                }
                
                if (resetCount > 0) {
                    Log.i(TAG, "🔄 Network restored: reset $resetCount failed downloads for retry")
                    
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
     */
    suspend fun waitForMinimumDownloads(medias: List<MediaItem>, minRequired: Int, timeoutMs: Long): Boolean =
        WaitForMinimumDownloads(minRequired, medias, timeoutMs, this)()

    internal fun getCurrentConcurrentLimit(): Int =
        if (isPlaybackMode) PLAYBACK_MODE_CONCURRENT_DOWNLOADS else MAX_CONCURRENT_DOWNLOADS
}
