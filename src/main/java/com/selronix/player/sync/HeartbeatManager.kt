/*
 * Reports this device to the access endpoint and reads back whether it may keep running. Both
 * public methods send the same request: the stored token, the current local time as both datetime
 * and last, a next time five minutes later, and a device-info map. sendHeartbeat also passes the
 * server time and round trip to ScreenSync, stores a reported city/state pair, and moves
 * AppStateMachine to Blocked when access is refused.
 */
package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import app.device.LocationFileManager
import app.device.PreferencesManager
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.sync.api.AccessRequest
import com.selronix.player.sync.api.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * HeartbeatManager — envia o heartbeat (access.php) e verifica se o acesso está liberado.
 *
 * ✅ Verifica conectividade antes de qualquer chamada de rede
 * ✅ Informa ao ScreenSync o horário do servidor junto com o RTT (tempo de ida/volta)
 * ✅ Salva cidade/estado somente se ambos forem válidos
 * ✅ Bloqueia o app quando a estação está desativada ou o pagamento pendente
 */
class HeartbeatManager(private val context: Context) {

    private val api              = ApiClient.api
    private val prefs            = PreferencesManager(context)
    private val deviceInfoManager = DeviceInfoManager(context)

    /**
     * Requires both INTERNET and VALIDATED, so a network that is up but not yet validated counts
     * as offline here.
     */
    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Returns null whenever the answer is unknown (offline, no token, HTTP error, empty body or
     * exception), so callers can tell an unreachable server from an explicit refusal.
     */
    suspend fun checkAccessAllowed(): Boolean? {
        if (!isOnline(context)) return null
        val token = prefs.getToken() ?: return null
        val d = Date()
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateTime = f.format(d)
        // Formatted in the device's default locale and time zone, e.g. a send at 12:00:00 gives
        // 12:05:00.
        val expiration = f.format(Date(d.time + 5L * 60 * 1000))
        return try {
            val r = api.access(AccessRequest(
                token = token, datetime = dateTime,
                last = dateTime, next = expiration,
                deviceInfo = deviceInfoManager.buildDeviceInfoMap(), configCheck = "1"
            ))
            val body = r.body()
            // A missing flag counts as allowed; false comes only from a flag the server sent as
            // false.
            if (r.isSuccessful && body != null) (body.stationEnabled ?: true) && (body.paymentStatus ?: true)
            else {
                android.util.Log.w("Heartbeat", "checkAccessAllowed: access.php HTTP ${r.code()}"); null
            }
        } catch (e: Exception) {
            android.util.Log.w("Heartbeat", "checkAccessAllowed exception: ${e.message}"); null
        }
    }

    suspend fun sendHeartbeat(): Boolean {
        if (!isOnline(context)) return false
        // Any state other than playing or offline returns false without contacting the server.
        if (!AppStateMachine.isPlayingOrOffline()) {
            android.util.Log.d("Heartbeat", "Skipping heartbeat: Not playing (State: ${AppStateMachine.state.value})")
            return false
        }
        val token = prefs.getToken() ?: return false
        val d = Date()
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateTime = f.format(d)
        val expiration = f.format(Date(d.time + 5L * 60 * 1000))

        return try {
            // elapsedRealtime is monotonic, so the round trip (e.g. 1000 to 1180 gives 180 ms)
            // ignores wall-clock changes and covers only the access call.
            val t0 = SystemClock.elapsedRealtime()
            val r = api.access(AccessRequest(
                token = token, datetime = dateTime,
                last = dateTime, next = expiration,
                deviceInfo = deviceInfoManager.buildDeviceInfoMap(), configCheck = "1"
            ))
            val rtt = SystemClock.elapsedRealtime() - t0
            val body = r.body()
            if (!r.isSuccessful || body == null) {
                android.util.Log.w("Heartbeat", "access.php failed: ${r.code()}"); return false
            }

            ScreenSync.onServerTime(body.serverTimeMs, rtt)

            val city  = body.data?.city ?: ""
            val state = body.data?.state ?: ""
            // Both values must be non-empty, so a partial location never overwrites the stored
            // pair.
            if (city.isNotEmpty() && state.isNotEmpty()) {
                LocationFileManager.saveCityStateToPreferences(context, city, state)
                LocationFileManager.writeLocationFile(context, city, state)
            }

            val enabled = body.stationEnabled ?: true
            val payment = body.paymentStatus  ?: true
            if (!enabled || !payment) {
                val msg = body.message ?: "Acesso bloqueado pelo servidor"
                android.util.Log.w("Heartbeat", "Blocking app: $msg")
                AppStateMachine.transitionTo(PlayerState.Blocked(msg))
            }
            // true means the server answered, even if the app was just blocked.
            true

        } catch (e: Exception) {
            android.util.Log.w("Heartbeat", "access.php exception: ${e.message}"); false
        }
    }

}
