package com.selronix.player.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * DownloadManager para baixar mídias em background.
 */
class DownloadManager private constructor(
    private val context: Context,
    private val reporter: DownloadStatusReporter,
    private val dao: AppDao
) {

    /**
     * SupervisorJob keeps a failing requeue or retry coroutine from cancelling the other jobs
     * launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Sinal de rede externo: quando true, isNetworkAvailable() retorna direto sem consultar o ConnectivityManager.
    private val externalNetworkState = java.util.concurrent.atomic.AtomicBoolean(false)

    // Contador de falhas de rede seguidas. Quando passa de N ciclos sem rede, faz uma checagem TCP
    // direta (tcpPingCheck) antes de desistir. Zera assim que volta a ler rede boa.
    private val consecutiveNetworkFailures = java.util.concurrent.atomic.AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 5

    // 📈 MARCA D'ÁGUA de progresso por mídia: maior downloadedBytes já atingido + há quantas falhas
    // seguidas não passa a marca. Progresso que NÃO supera a marca conta como estagnado.
    private val bestProgress = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Int>>()
    private val STAGNANT_PROGRESS_LIMIT = 4

    // ⚠️ anti-spam do alerta remoto de armazenamento: no máximo um alerta por intervalo.
    private val STORAGE_ALERT_INTERVAL_MS = 60L * 60L * 1000L
    @Volatile private var lastStorageAlertAt = 0L
    @Volatile private var lastDiskAlertAt = 0L

    private val pendingItems = mutableListOf<MediaItem>()
    private val pendingMutex = Mutex()
    private val MAX_RETRIES = 10
    private val MAX_NETWORK_RETRIES = 30   // Tentativas extras para erros de rede
    private val MIN_FREE_DISK_SPACE = 50 * 1024 * 1024L // 50MB

    private fun guessExtension(url: String): String {
        val noFrag = url.substringBefore('#').substringBefore('?')
        val last = noFrag.trimEnd('/').substringAfterLast('.', "")
            .lowercase()
            .filter { it.isLetterOrDigit() }
            .take(6)
        return last.ifEmpty { "dat" }
    }

    private suspend fun handleDownloadError(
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
                scope.launch { requeueDownload(item) }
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
        val storageDir = if (isHtmlFile) getCONTENT_DIR() else getSTORAGE_DIR()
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
            level = if (isNetworkError) "warning" else "error",
            tag = "download",
            message = "Falha midia ${item.id}: ${error.message ?: "?"}" +
                    (if (isNetworkError) " [rede/transiente - vai retomar]"
                     else " [tentativa $retryCount/$MAX_RETRIES]") +
                    (if (currentDownloadedBytes > 0) " [parcial ${currentDownloadedBytes / 1024}KB salvo]" else "")
        )

        // ✅ REPORTAR FALHA AO SERVIDOR
        reporter.reportFailure(
            itemId = item.id,
            playlistId = item.playlistId,
            errorType = errorType,
            errorMessage = error.message ?: "Unknown error",
            url = item.url,
            retryCount = retryCount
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
            id = item.id,
            localPath = fileName,
            filePath = existingFilePath,
            fileSize = item.fileSize ?: 0,
            actualSize = actualSize,  // ✅ USAR PROGRESSO REAL
            status = status,
            downloadedAt = System.currentTimeMillis(),
            checksum = item.checksum,
            layoutVersion = item.layoutVersion,
            contentUpdatedAt = item.contentUpdatedAt,
            isDynamicContent = item.isDynamicContent == true,
            sourceUrl = item.url,
            lastUpdatedAt = item.updatedAt,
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
            scope.launch { scheduleRetry(delay, item) }
        }
    }
    
    private fun hasSufficientDiskSpace(requiredBytes: Long = 0): Boolean {
        return try {
            val freeSpace = StatFs(getSTORAGE_DIR().absolutePath).availableBytes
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
    
}
