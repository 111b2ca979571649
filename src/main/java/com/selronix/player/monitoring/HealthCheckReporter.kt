/*
 * Periodically reports device health to the server from a coroutine. start launches a loop on the
 * IO dispatcher that waits five minutes, then sends the token, station, manifest version, heap
 * memory, uptime, status and the error and recovery counters. Other threads update the counters
 * and currentStatus, so these are atomic or volatile and the loop sees the writes. stop cancels
 * the loop, and start may later launch a new one.
 */
package com.selronix.player.monitoring

import android.os.SystemClock
import android.util.Log
import app.device.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.HealthCheckRequest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HealthCheckReporter(private val prefs: PreferencesManager) {

    companion object {
        private const val TAG = "HealthCheck"
        private const val INTERVAL_MS = 300_000L  // 5 minutes
    }

    private val appStartTime = SystemClock.elapsedRealtime()
    val errorCount24h = AtomicInteger(0)
    val recoveryCount24h = AtomicInteger(0)
    @Volatile var currentStatus: String = "idle"

    private var job: Job? = null

    fun recordError() { errorCount24h.incrementAndGet() }
    fun recordRecovery() { recoveryCount24h.incrementAndGet() }

    fun start(scope: CoroutineScope) {
        // Blocks a second loop while one is running. A finished or cancelled job lets start launch
        // again.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so the first report goes out five minutes after start.
                delay(INTERVAL_MS)
                sendReport()
            }
        }
        Log.i(TAG, "Health check reporting started (every ${INTERVAL_MS / 60000}min)")
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun sendReport() {
        try {
            // With no stored token, this round is skipped and the loop retries at the next
            // interval.
            val token = prefs.getToken() ?: return
            val stationId = prefs.getStationId()
            val manifest = prefs.getManifestVersion()

            val runtime = Runtime.getRuntime()
            val freeMemory = runtime.freeMemory()
            val totalMemory = runtime.totalMemory()
            // Free heap as a 0..1 share of the heap currently reserved. For example, 64 MB free of
            // 256 MB gives 0.25.
            val memoryFreeShare = if (totalMemory > 0) freeMemory.toFloat() / totalMemory else 0f
            val memoryMb = freeMemory / (1024 * 1024)
            // Counted from when this object was built, not from start.
            val uptimeMs = SystemClock.elapsedRealtime() - appStartTime

            val body = HealthCheckRequest(
                token = token,
                stationId = stationId,
                status = currentStatus,
                memoryFreePercent = memoryFreeShare,
                memoryFreeMb = memoryMb,
                uptimeMs = uptimeMs,
                manifestVersion = manifest,
                errors24h = errorCount24h.get(),
                recoveries24h = recoveryCount24h.get(),
                appVersion = "2.6.11"
            )

            val response = ApiClient.api.healthCheck(body)
            if (response.isSuccessful) {
                Log.d(TAG, "Health check sent: status=${currentStatus}, mem=${memoryMb}MB free, uptime=${uptimeMs/60000}min")
            } else {
                Log.w(TAG, "Health check failed: HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // An exception ends only this round, and the loop keeps running.
            Log.w(TAG, "Health check error: ${e.message}")
        }
    }
}
