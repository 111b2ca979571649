package com.selronix.player.monitoring

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Memory Watchdog - Monitors heap usage and triggers cleanup when needed.
 * 
 * Features:
 * - Periodic heap monitoring every 60s (normal) or 10s (active sync)
 * - 3-tier threshold system:
 *   - WARNING (15%): Log only
 *   - CRITICAL (10%): Coil cache cleanup plus explicit GC
 *   - EMERGENCY (5%): Cleanup; triggers recovery callback after repeated readings
 * - Coil memory cache management
 * - Available memory estimated from maxMemory instead of freeMemory() alone
 */
class MemoryWatchdog(private val context: Context) {

    companion object {
        private const val TAG = "MemoryWatchdog"
        private const val CHECK_INTERVAL_NORMAL_MS = 60_000L  // 60 seconds normal
        private const val CHECK_INTERVAL_ACTIVE_MS = 10_000L  // 10 seconds during sync
        private const val THRESHOLD_WARNING = 0.15f   // 15% available memory
        private const val THRESHOLD_CRITICAL = 0.10f  // 10% available memory
        private const val THRESHOLD_EMERGENCY = 0.05f // 5% available memory
    }

    private var monitorJob: Job? = null
    private var lastWarningTime = 0L
    private var consecutiveCritical = 0
    
    // Active sync mode para checks mais frequentes
    @Volatile
    private var activeSyncMode = false

    // Callbacks
    var onMemoryWarning: ((Float) -> Unit)? = null
    var onMemoryCritical: ((Float) -> Unit)? = null
    var onMemoryEmergency: ((Float) -> Unit)? = null

    /**
     * Start monitoring memory.
     * Dynamic check interval (60s normal, 10s during active sync)
     */
    fun startMonitoring(scope: CoroutineScope) {
        // A second call while a job is running is ignored, even when it passes a different scope.
        if (monitorJob?.isActive == true) return

        Log.i(TAG, "🧠 Memory watchdog started")

        // Checks and all callbacks run on a Default dispatcher thread, not the main thread.
        monitorJob = scope.launch(Dispatchers.Default) {
            while (isActive) {
                // Check mais frequente durante active sync
                val checkInterval = if (activeSyncMode) {
                    CHECK_INTERVAL_ACTIVE_MS
                } else {
                    CHECK_INTERVAL_NORMAL_MS
                }
                
                // The delay comes before the check, so the first reading happens one full interval
                // after start. The interval is read again on each pass, so a mode change takes
                // effect only after the current delay, which can be up to 60s.
                delay(checkInterval)
                checkMemory()
            }
        }
    }

    /**
     * Stop monitoring
     */
    fun stopMonitoring() {
        // Cancel does not wait for the job to finish, so a check already in progress runs to
        // completion.
        monitorJob?.cancel()
        monitorJob = null
        Log.i(TAG, "🧠 Memory watchdog stopped")
    }

    /**
     * Enable active sync mode for more frequent checks
     * @param enabled true to enable, false to revert to normal interval
     */
    fun setActiveSyncMode(enabled: Boolean) {
        if (activeSyncMode != enabled) {
            activeSyncMode = enabled
            Log.d(TAG, "Sync mode: ${if (enabled) "ACTIVE (10s checks)" else "NORMAL (60s checks)"}")
        }
    }

    /**
     * Usa maxMemory em vez de apenas freeMemory() para estimar a memória disponível.
     */
    private fun checkMemory() {
        // Exceptions are caught here so that one failed reading does not end the monitoring loop.
        try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()

            // Calcula memória disponível baseado no máximo, não no livre imediato
            // Actual available = max - (total - free)
            val actualAvailable = maxMemory - totalMemory + freeMemory

            // This is a fraction from 0 to 1, and the callbacks receive it that way. For example,
            // max 512MB, total 300MB and free 50MB give 262MB available, about 0.51.
            val fractionFree = (actualAvailable.toFloat() / maxMemory.toFloat())
            val availableMB = actualAvailable / (1024 * 1024)
            val maxMB = maxMemory / (1024 * 1024)

            when {
                fractionFree < THRESHOLD_EMERGENCY -> {
                    // Emergency and critical readings share this counter, and only a warning-level
                    // or normal reading resets it. For example, readings of critical, critical,
                    // then emergency reach 3 and fire the recovery callback.
                    consecutiveCritical++
                    Log.e(TAG, "🚨 EMERGENCY! Memory: ${availableMB}MB free / ${maxMB}MB max (${(fractionFree * 100).toInt()}%)")
                    performEmergencyCleanup()
                    
                    // Trigger callback se problema persiste
                    if (consecutiveCritical >= 3) {
                        // Once the count reaches 3, every further emergency reading fires the
                        // callback again until a reading at or above 10% resets the count.
                        Log.e(TAG, "Emergência de memória persistente ($consecutiveCritical leituras) - acionando recovery")
                        onMemoryEmergency?.invoke(fractionFree)
                    }
                }
                fractionFree < THRESHOLD_CRITICAL -> {
                    consecutiveCritical++
                    Log.w(TAG, "⚠️ CRITICAL! Memory: ${availableMB}MB free / ${maxMB}MB max (${(fractionFree * 100).toInt()}%)")
                    performCriticalCleanup()
                    // There is no throttle here, so this fires on every check in the 5–10% band.
                    onMemoryCritical?.invoke(fractionFree)
                }
                fractionFree < THRESHOLD_WARNING -> {
                    val now = System.currentTimeMillis()
                    // Only the log line is throttled to once per 60s. The cleanup and the callback
                    // below still run on every warning-level check.
                    if (now - lastWarningTime > 60_000) {
                        Log.w(TAG, "⚠️ WARNING: Memory: ${availableMB}MB free / ${maxMB}MB max (${(fractionFree * 100).toInt()}%)")
                        lastWarningTime = now
                    }
                    performWarningCleanup()
                    onMemoryWarning?.invoke(fractionFree)
                    consecutiveCritical = 0 // Reseta contador em falha anterior
                }
                else -> {
                    consecutiveCritical = 0
                    // This logs only when the wall clock falls in the first 60s of each 10-minute
                    // window. At the 60s interval that is roughly one check in ten, and at the 10s
                    // interval up to six checks in a row.
                    if (System.currentTimeMillis() % 600_000 < CHECK_INTERVAL_NORMAL_MS) { // Log periódico otimizado
                        Log.d(TAG, "✅ Memory OK: ${availableMB}MB free / ${maxMB}MB max (${(fractionFree * 100).toInt()}%)")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking memory", e)
        }
    }

    /**
     * Warning level cleanup (conservative).
     * Sem System.gc().
     */
    private fun performWarningCleanup() {
        // Apenas log - sem System.gc()
        Log.d(TAG, "Warning de memória (sem GC forçado para não piscar o vídeo)")
    }

    /**
     * Critical level cleanup (aggressive).
     * Limpa o cache do Coil e força GC com finalização.
     */
    private fun performCriticalCleanup() {
        try {
            val imageLoader = coil.Coil.imageLoader(context)
            imageLoader.memoryCache?.clear()
            Log.d(TAG, "Coil memory cache cleared")

            // The second gc can reclaim objects whose finalizers ran in between.
            System.gc()
            System.runFinalization()
            System.gc()
            Log.d(TAG, "Critical cleanup performed")
        } catch (e: Exception) {
            Log.e(TAG, "Error in critical cleanup", e)
        }
    }

    /**
     * Emergency level cleanup.
     * Limpa Coil cache, força GC e loga warning.
     * Recovery procedures devem ser tratadas pela camada superior.
     */
    private fun performEmergencyCleanup() {
        try {
            // Clear Coil image loader caches
            val imageLoader = coil.Coil.imageLoader(context)
            imageLoader.memoryCache?.clear()

            // System.gc() agressivo mantido (necessário em emergência)
            System.gc()
            System.runFinalization()
            System.gc()

            Log.e(TAG, "🚨 Emergency cleanup performed. Recovery may be needed.")

            // Não invoca callbacks aqui - apenas loga warning.
        } catch (e: Exception) {
            Log.e(TAG, "Error in emergency cleanup", e)
        }
    }

    /**
     * Get memory diagnostics string.
     * Usa a mesma lógica de cálculo do checkMemory() para consistência.
     */
    fun getDiagnostics(): String {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()

        // Consistente com checkMemory()
        val actualAvailable = maxMemory - totalMemory + freeMemory
        // This is a whole-number percent from 0 to 100, unlike the 0–1 fraction used in
        // checkMemory.
        val percentFree = (actualAvailable.toFloat() / maxMemory.toFloat() * 100).toInt()

        return buildString {
            appendLine("=== Memory Diagnostics ===")
            appendLine("Max: ${maxMemory / (1024 * 1024)}MB")
            appendLine("Total: ${totalMemory / (1024 * 1024)}MB")
            appendLine("Free: ${freeMemory / (1024 * 1024)}MB")
            appendLine("Available: ${actualAvailable / (1024 * 1024)}MB")
            appendLine("Percent Free: $percentFree%")
            appendLine("Consecutive Critical: $consecutiveCritical")
            appendLine("Monitoring: ${monitorJob?.isActive == true}")
        }
    }
}
