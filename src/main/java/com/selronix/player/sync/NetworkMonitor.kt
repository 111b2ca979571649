/*
 * Tracks whether the device has internet and turns changes into two edge events. startMonitoring
 * registers a ConnectivityManager callback bound to the given scope, and every availability,
 * capability, loss or unavailable report goes through handleConnectivityChange. That method
 * updates the isConnected flow and compares against wasConnected to find edges: restores launch
 * onNetworkRestored at most once per five-second window, deferring the rest, and losses launch
 * onNetworkLost. stopMonitoring unregisters the callback so monitoring can be started again.
 */
package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * NetworkMonitor — detecta perda/retorno de conectividade.
 * Notifica via callbacks onNetworkRestored / onNetworkLost.
 */
class NetworkMonitor(private val context: Context) {

    companion object { private const val TAG = "NetworkMonitor" }

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded with a direct check at construction, so collectors get a value before any callback
     * arrives.
     */
    private val _isConnected = MutableStateFlow(checkCurrentConnectivity())
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Read inside coroutines launched on the monitoring scope, so an edge that runs while the
     * property is still null is skipped.
     */
    var onNetworkRestored: (() -> Unit)? = null
    var onNetworkLost: (() -> Unit)? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var isMonitoring = false

    // Debounce — evita callbacks duplicados em sequência rápida
    private var lastRestoredTime = 0L
    /**
     * Window in which repeated restores are deferred. The first restore always fires because
     * lastRestoredTime starts at 0.
     */
    private val RESTORE_DEBOUNCE_MS = 5_000L
    /**
     * Starting from the real state means an already-online device does not fire a restore when the
     * first onAvailable arrives.
     */
    private var wasConnected = checkCurrentConnectivity()

    // ── Implementação de NetworkCallback ─────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun createNetworkCallback(scope: CoroutineScope) = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            Log.d(TAG, "🟢 Network available")
            handleConnectivityChange(true, scope)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Only INTERNET drives the state; VALIDATED is just logged, so an unvalidated network
            // still counts as connected here, unlike HeartbeatManager's check.
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            Log.d(TAG, "📶 Network capabilities changed: internet=$hasInternet, validated=$isValidated")
            handleConnectivityChange(hasInternet, scope)
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "🔴 Network lost")
            // The lost network may not be the only one, so the remaining active network is
            // rechecked instead of assuming offline.
            val hasInternet = checkCurrentConnectivity()
            handleConnectivityChange(hasInternet, scope)
        }

        override fun onUnavailable() {
            Log.d(TAG, "🔴 Network unavailable")
            handleConnectivityChange(false, scope)
        }
    }

    /**
     * Synchronized because framework callbacks and the deferred recheck coroutine can both enter
     * it; it guards wasConnected and lastRestoredTime.
     */
    @Synchronized
    private fun handleConnectivityChange(connected: Boolean, scope: CoroutineScope) {
        val wasConnectedBefore = wasConnected
        wasConnected = connected
        // The flow follows every report at once, even when the restore callback is deferred below.
        _isConnected.value = connected

        // Internet restaurada
        if (connected && !wasConnectedBefore) {
            val now = System.currentTimeMillis()
            // Wall-clock debounce: a restore at 10000 ms, a loss, then a restore at 13000 ms defers
            // onNetworkRestored by one window (3000 ≤ 5000). Losses are never debounced.
            if (now - lastRestoredTime > RESTORE_DEBOUNCE_MS) {
                lastRestoredTime = now
                Log.i(TAG, "✅ Internet restored! Triggering sync...")
                scope.launch {
                    onNetworkRestored?.invoke()
                }
            } else {
                Log.d(TAG, "Network restored debounced (too fast)")
                // A perda já foi avisada: a borda fica pendente e a rede é relida ao fim da janela,
                // senão os listeners ficariam offline.
                wasConnected = false
                scope.launch {
                    delay(RESTORE_DEBOUNCE_MS)
                    // If still connected after the window, the recheck turns the pending edge into
                    // a restore; if the network dropped meanwhile, wasConnected is already false,
                    // so no second loss fires.
                    handleConnectivityChange(checkCurrentConnectivity(), scope)
                }
            }
        }

        // Internet perdida
        if (!connected && wasConnectedBefore) {
            Log.w(TAG, "⚠️ Internet connection lost")
            scope.launch {
                onNetworkLost?.invoke()
            }
        }
    }

    // ── Registrar via NetworkRequest (API < 24 ou fallback) ──────────────────

    private fun registerWithNetworkRequest(scope: CoroutineScope) {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val callback = createNetworkCallback(scope)
        networkCallback = callback

        try {
            connectivityManager.registerNetworkCallback(networkRequest, callback)
            Log.d(TAG, "Registered network callback with request")
        } catch (e: Exception) {
            Log.e(TAG, "Error registering network callback: ${e.message}")
        }
    }

    // ── Verificar conectividade atual ─────────────────────────────────────────

    fun checkCurrentConnectivity(): Boolean {
        return try {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking connectivity: ${e.message}")
            false
        }
    }

    // ── Start / Stop ──────────────────────────────────────────────────────────

    fun startMonitoring(scope: CoroutineScope) {
        // A second call would otherwise register a second callback and double every edge.
        if (isMonitoring) {
            Log.d(TAG, "Already monitoring")
            return
        }
        Log.i(TAG, "🌐 Starting network monitoring")
        isMonitoring = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val callback = createNetworkCallback(scope)
            networkCallback = callback
            try {
                // The default-network callback follows only the network the system is currently
                // using.
                connectivityManager.registerDefaultNetworkCallback(callback)
                Log.d(TAG, "Registered default network callback (API 24+)")
            } catch (e: Exception) {
                Log.e(TAG, "Error registering default callback: ${e.message}")
                registerWithNetworkRequest(scope)
            }
        } else {
            registerWithNetworkRequest(scope)
        }
    }

    fun stopMonitoring() {
        // Clearing the reference below lets a later startMonitoring build a fresh callback bound
        // to its new scope.
        if (!isMonitoring) return
        Log.i(TAG, "🛑 Stopping network monitoring")
        isMonitoring = false
        val cb = networkCallback
        if (cb != null) {
            try {
                connectivityManager.unregisterNetworkCallback(cb)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering callback: ${e.message}")
            }
        }
        networkCallback = null
    }
}
