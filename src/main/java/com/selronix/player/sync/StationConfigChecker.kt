/*
 * Keeps the stored playback format, location and auto-start flag in line with the server, using
 * the token saved in preferences. A check first asks the session endpoint for a format and falls
 * back to validate when that yields nothing. It then calls ping to refresh city, state and
 * auto-start before comparing formats. A changed format is saved and reported through
 * onFormatChanged on the main thread. The check runs once through checkConfig, or repeatedly
 * through startConfigChecker until stop cancels the loop.
 */
package com.selronix.player.sync

import android.content.Context
import android.util.Log

import app.device.LocationFileManager
import app.device.PreferencesManager
import app.device.RotationManager

import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PingRequest
import com.selronix.player.sync.api.SessionRequest
import com.selronix.player.sync.api.ValidateRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks for station configuration changes (format) every 15 minutes.
 */
class StationConfigChecker(private val context: Context) {

    private val api = ApiClient.api
    private val prefs = PreferencesManager(context)
    private val TAG = "StationConfigChecker"
    private val rotationManager = RotationManager(context)

    // Callback invoked (on Main dispatcher) when format changes
    var onFormatChanged: ((String) -> Unit)? = null

    /**
     * 15 * 60 * 1000 = 900,000 ms. The wait starts after each check ends, so checks are spaced by
     * this amount plus the check's own duration.
     */
    private val CHECK_INTERVAL = 15 * 60 * 1000L // 15 minutes

    /**
     * Held so that startConfigChecker can refuse a second loop while one is active and stop can
     * cancel it. After a cancel, a new start launches a fresh loop.
     */
    private var checkerJob: Job? = null

    /**
     * Network and preference work runs on the IO dispatcher. With no saved token, nothing is
     * requested.
     */
    private suspend fun checkAndUpdateFormat() {
        withContext(Dispatchers.IO) {
            val token = prefs.getToken()
            if (token.isNullOrEmpty()) return@withContext

            Log.d(TAG, "Iniciando verificação de configurações...")

            var newFormat: String? = tryGetFormatFromSession(token)
            // Validate is asked only when session failed, threw, or returned a null format.
            if (newFormat == null) {
                newFormat = tryGetFormatFromValidate(token)
            }

            // Also update location & auto_start from ping
            updateFromPing(token)

            // A null from both endpoints leaves the stored format untouched.
            newFormat?.let { format ->
                val normalizedNewFormat = rotationManager.mapToFormat(format)
                // With no stored format, "H" serves as the current value. Both sides pass through
                // mapToFormat, so inputs that map to the same value count as unchanged.
                val currentFormat = prefs.getFormato() ?: "H"
                val normalizedCurrentFormat = rotationManager.mapToFormat(currentFormat)
                if (normalizedNewFormat != normalizedCurrentFormat) {
                    Log.i(TAG, "Formato alterado: $normalizedCurrentFormat -> $normalizedNewFormat")
                    // Saved before the callback runs, so a listener reading preferences sees the
                    // new value.
                    prefs.setFormato(normalizedNewFormat)
                    // Switches to the main dispatcher only for the callback, so listeners can
                    // touch UI.
                    withContext(Dispatchers.Main) {
                        onFormatChanged?.invoke(normalizedNewFormat)
                    }
                }
            }
        }
    }

    /**
     * Returns the user's formato from a successful response with a body. HTTP errors give null,
     * and exceptions are logged and give null, so failures do not reach the caller.
     */
    private suspend fun tryGetFormatFromSession(token: String): String? {
        return try {
            val resp = api.session(SessionRequest(token))
            if (resp.isSuccessful && resp.body() != null) {
                resp.body()?.user?.formato
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Erro session: ${e.message}")
            null
        }
    }

    /**
     * Same contract as the session variant, but reads formato from the response's data object.
     */
    private suspend fun tryGetFormatFromValidate(token: String): String? {
        return try {
            val resp = api.validate(ValidateRequest(token))
            if (resp.isSuccessful && resp.body() != null) {
                resp.body()?.data?.formato
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Erro validate: ${e.message}")
            null
        }
    }

    /**
     * Failures here are logged and swallowed, so ping trouble does not block the format comparison
     * that follows.
     */
    private suspend fun updateFromPing(token: String) {
        try {
            val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val resp = api.ping(PingRequest(token, now, "1"))
            if (resp.isSuccessful && resp.body() != null) {
                val data = resp.body()
                val city = data?.data?.city
                val state = data?.data?.state
                // Location is written only when both city and state are non-empty. If either is
                // missing, the previous location stays in place.
                if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
                    // Persist the location to preferences and to the location file
                    LocationFileManager.saveCityStateToPreferences(context, city, state)
                    LocationFileManager.writeLocationFile(context, city, state)
                }
                // Update auto_start_enabled
                val autoStart = data?.data?.autoStartEnabled
                if (autoStart != null) {
                    // Only the value 1 enables auto-start; 0 or any other number disables it. A
                    // missing field skips the update entirely.
                    val newAutoStart = autoStart == 1
                    val currentAutoStart = prefs.isAutoStartEnabled()
                    if (newAutoStart != currentAutoStart) {
                        Log.i(TAG, "auto_start_enabled mudou: $currentAutoStart -> $newAutoStart")
                    }
                    // Stored on every ping, changed or not; the log above only marks a change.
                    prefs.setAutoStartEnabled(newAutoStart)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ping: ${e.message}")
        }
    }

    // Public one-shot check
    suspend fun checkConfig() {
        checkAndUpdateFormat()
    }

    /**
     * Starts a background loop checking for format changes every 15 minutes.
     * Safe to call multiple times; only starts once.
     */
    fun startConfigChecker(scope: CoroutineScope) {
        // If a loop is still active, this call does nothing.
        if (checkerJob?.isActive == true) return
        checkerJob = scope.launch {
            while (true) {
                // Errors are logged and the loop goes on to the delay;
                // cancellation is rethrown so the job can stop.
                try {
                    // The first check runs right away, before any delay.
                    checkAndUpdateFormat()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "checkAndUpdateFormat falhou (loop continua)", e)
                }
                // A stop during the wait also ends the loop here, since delay is cancellable.
                delay(CHECK_INTERVAL)
            }
        }
    }

    fun stop() {
        checkerJob?.cancel()
    }
}
