/*
 * Keeps an in-memory record of each media's download outcome and of the media IDs on the current
 * grid, and sends both, with device info, to the download-status endpoint. Each report or grid
 * change cancels any pending send and launches a new coroutine on the IO dispatcher. Reports wait
 * two seconds so that bursts collapse into one send, while grid changes send at once. flushNow
 * sends right away for a grid change or the first sync, and otherwise only once five minutes have
 * passed since the last successful send.
 */
package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.util.Log
import app.device.MediaStorage
import app.device.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.DownloadReport
import com.selronix.player.sync.api.DownloadStatusDeviceInfo
import com.selronix.player.sync.api.DownloadStatusRequest
import com.selronix.player.sync.api.PlayTVApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Needs a Context for preferences, the storage root, connectivity and package lookups.
 */
class DownloadStatusReporter(private val context: Context) {

    private val api: PlayTVApi = ApiClient.api
    private val prefs = PreferencesManager(context)
    private val scope = CoroutineScope(Dispatchers.IO)

    // Estado local: mantém todas as mídias conhecidas
    private val allDownloadedMedias = ConcurrentHashMap<String, DownloadReport>()
    /**
     * IDs on the grid: notifyGridChanged replaces the whole set, and each report adds its ID.
     */
    private val currentMediaIds = ConcurrentHashMap.newKeySet<String>()

    // Controle de sincronização
    private var isFirstSync = true
    /**
     * Cleared only after a successful send, so a failed send keeps forcing sends on later flushes.
     */
    private var hasGridChanged = false
    /**
     * Epoch milliseconds of the last successful send; starting at 0 lets the interval check pass
     * on the first evaluation.
     */
    private var lastSyncTime = 0L
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private val MIN_SYNC_INTERVAL_MS = 5 * 60 * 1000L // 5 minutos mínimo entre syncs

    /**
     * Only one pending flush exists; scheduling another cancels it, including one sleeping in the
     * cooldown wait.
     */
    private var flushJob: Job? = null
    private val FLUSH_DELAY_MS = 2000L // espera 2 segundos para agrupar mudanças

    // ============================================================
    // API Pública
    // ============================================================

    /**
     * Chamada quando a grade da TV muda (nova mídia, remoção, etc).
     * Agenda um flush imediato.
     */
    fun notifyGridChanged(newMediaIds: List<String>) {
        currentMediaIds.clear()
        currentMediaIds.addAll(newMediaIds)

        // Remove do estado mídias que saíram da grade
        val iterator = allDownloadedMedias.iterator()
        while (iterator.hasNext()) {
            if (!newMediaIds.contains(iterator.next().key)) {
                iterator.remove()
            }
        }

        hasGridChanged = true
        Log.d("DownloadReporter", "Grade alterada: ${newMediaIds.size} itens")
        // Skips the two-second debounce.
        scheduleFlush(immediate = true)
    }

    /**
     * Reporta sucesso no download de uma mídia.
     * Sempre agenda flush (adiciona ao estado e sincroniza).
     */
    fun reportSuccess(mediaId: String, localPath: String? = null, fileSize: Long? = null, durationMs: Long? = null) {
        // Overwrites any earlier report for this ID, so a success replaces a prior failure and
        // resets attempts to 1.
        val report = DownloadReport(
            mediaId = mediaId,
            status = "success",
            attempts = 1
        )
        allDownloadedMedias[mediaId] = report
        currentMediaIds.add(mediaId)
        scheduleFlush()
    }

    /**
     * Reporta falha no download de uma mídia.
     * Sempre agenda flush.
     */
    fun reportFailure(
        mediaId: String,
        localPath: String? = null,
        errorType: String,
        errorMessage: String,
        details: String? = null,
        attempts: Int = 1
    ) {
        // Uses the caller's attempt count and replaces any earlier report for the same ID.
        val report = DownloadReport(
            mediaId = mediaId,
            status = "failed",
            errorType = errorType,
            errorMessage = errorMessage,
            attempts = attempts
        )
        allDownloadedMedias[mediaId] = report
        currentMediaIds.add(mediaId) // Ainda está na grade mesmo com falha
        scheduleFlush()
    }

    // ============================================================
    // Controle de Flush (Debounce + Rate Limiting)
    // ============================================================

    private fun scheduleFlush(immediate: Boolean = false) {
        // Debounce: three reports 500 ms apart produce one send, 2 s after the last report.
        flushJob?.cancel()
        flushJob = scope.launch {
            if (!immediate) {
                // delay is cancellable, so a job cancelled here ends without sending.
                delay(FLUSH_DELAY_MS)
            }
            flushNow()
        }
    }

    private suspend fun flushNow() {
        val hasDownloads = allDownloadedMedias.isNotEmpty()
        val now = System.currentTimeMillis()

        // Decide se deve enviar:
        // 1. Sempre envia se a grade mudou
        // 2. Sempre envia se é primeira sincronização
        // 3. Envia se há downloads e passou mais de MIN_SYNC_INTERVAL_MS desde a última sync
        val shouldSend = hasGridChanged || isFirstSync || (hasDownloads && (now - lastSyncTime) >= MIN_SYNC_INTERVAL_MS)

        if (!shouldSend) {
            // Agenda para mais tarde se não pode enviar agora
            if (hasDownloads && !isFirstSync && !hasGridChanged && (now - lastSyncTime) < MIN_SYNC_INTERVAL_MS) {
                val remainingTime = MIN_SYNC_INTERVAL_MS - (now - lastSyncTime)
                delay(remainingTime)
                flushNow() // Tenta de novo depois do cooldown
                return
            }
            return
        }

        // Without a stored token it returns with the flags still set, so the next flush tries
        // again.
        val token = prefs.getToken() ?: return

        try {
            // Envia TODAS as mídias conhecidas, não apenas as atuais
            val allReports = allDownloadedMedias.values.toList()
            val currentIds = currentMediaIds.toList()
            val deviceInfo = getDeviceInfo()

            Log.d("DownloadReporter", "Enviando status: ${allReports.size} reports, ${currentIds.size} current items")

            val response = api.downloadStatus(
                DownloadStatusRequest(token, allReports, deviceInfo, currentIds)
            )

            // Requires both an HTTP success code and success == true in the body.
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("DownloadReporter", "Status enviado com sucesso")
                lastSyncTime = System.currentTimeMillis()
                isFirstSync = false
                hasGridChanged = false
            } else {
                // lastSyncTime and the flags stay unchanged, so the next flush still qualifies to
                // send.
                Log.w("DownloadReporter", "Falha ao enviar status: ${response.code()}")
                // Não reseta hasGridChanged
            }
        } catch (e: Exception) {
            // The error is only logged; the next report or grid change triggers another attempt.
            Log.e("DownloadReporter", "Erro ao enviar status", e)
        }
    }

    // ============================================================
    // Device Info
    // ============================================================

    private fun getDeviceInfo(): DownloadStatusDeviceInfo {
        return try {
            val rootFile = MediaStorage.getStorageRoot(context)
            val stat = StatFs(rootFile.absolutePath)
            // Integer division converts bytes to MiB, e.g. 5,500,000,000 bytes gives 5245.
            val freeSpace = stat.availableBytes / 1024 / 1024
            val totalSpace = stat.totalBytes / 1024 / 1024
            // Free heap within the runtime's current allocation, not device-wide RAM.
            val freeRam = Runtime.getRuntime().freeMemory() / 1024 / 1024

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val networkType = when {
                network == null -> "none"
                else -> {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    when {
                        capabilities == null -> "none"
                        // Checks run in order, so a network reporting both Wi-Fi and cellular is
                        // labelled wifi.
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                        else -> "unknown"
                    }
                }
            }

            val appVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                "unknown"
            } ?: "unknown"

            DownloadStatusDeviceInfo(freeSpace, totalSpace, freeRam, networkType, appVersion)
        } catch (e: Exception) {
            Log.e("DownloadReporter", "Erro ao obter info dispositivo", e)
            // Any failure while gathering storage or connectivity yields zeros and fixed
            // placeholders, so the status send still proceeds.
            DownloadStatusDeviceInfo(0, 0, 0, "unknown", "1.0.0")
        }
    }
}
