/*
 * Keeps one WebSocket connection per station open, turns incoming JSON messages into calls on the
 * event handler, and sends pongs, pings and command responses back. connect() opens the socket and
 * the listener reports open, close and failure. onOpen starts a heartbeat that detects a silent
 * connection. Closes, failures and the heartbeat all lead to scheduleReconnect(), which waits with
 * exponential backoff and jitter before calling connect() again. Socket, state and job fields are
 * shared across OkHttp callbacks and coroutines in the given scope. Only some methods are
 * @Synchronized. disconnect() sets a flag that every reconnect path checks.
 */
package com.selronix.player.sync

import android.util.Log
import com.selronix.player.util.SslHelper
import com.selronix.player.sync.api.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerenciador de conexão WebSocket com reconexão automática
 */
class WebSocketManager(
    private val stationId: String,
    private val scope: CoroutineScope,
    private val eventHandler: WebSocketEventHandler
) {
    companion object {
        private const val TAG = "WebSocket"
    }

    private var webSocket: WebSocket? = null

    /**
     * The builder's configuration comes from SslHelper; this instance then creates every socket
     * this manager opens.
     */
    private val client = SslHelper.webSocketBuilder().build()

    /**
     * Holds at most one pending reconnect; scheduleReconnect() checks isActive on it so that
     * repeated failures do not stack delays.
     */
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Exponent input for the backoff in scheduleReconnect(); it is incremented per scheduled
     * attempt and reset to 0 in onOpen.
     */
    private var reconnectAttempts = 0
    private val maxReconnectDelay = 60000L // 60 segundos

    private var _connectionState = WebSocketState.DISCONNECTED
    /**
     * Set only by disconnect(); nothing in this class clears it, so afterwards connect() and every
     * reconnect path return early.
     */
    private var isDisconnecting = false

    // Controle de ping/pong para conexão zumbi
    private var pendingPingCount = 0
    /**
     * With a 30 s heartbeat, three pings without any incoming message means about 90 s of silence
     * before a forced reconnect.
     */
    private val MAX_UNANSWERED_PINGS = 3
    private val HEARTBEAT_INTERVAL_MS = 30_000L

    // Cache de comandos processados para deduplicação (com limite para evitar memory leak)
    // LinkedHashMap com removeEldestEntry para limitar tamanho
    private val processedCommands = object : LinkedHashMap<String, Long>(64, 0.75f, true) {
        // Access-ordered map: once an insert pushes the size past 200, the head entry is dropped.
        // At most 200 command ids are remembered, and an id that was evicted would be executed
        // again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) = size > 200
    }

    // Debounce de playlist_changed.
    // Política: o PRIMEIRO aviso aplica na hora (latência zero); avisos dentro de
    // DEBOUNCE_TIME viram "pendentes" e só o último aplica, após a rajada cair.
    private var lastPlaylistChangeTime = 0L
    /**
     * Only the latest notice of a burst is kept here; the delayed job in handlePlaylistChanged
     * takes it and clears it.
     */
    private var pendingPlaylistJson: JSONObject? = null
    private var pendingPlaylistJob: Job? = null
    private val DEBOUNCE_TIME = 5000L

    val connectionState: WebSocketState get() = _connectionState

    /**
     * Synchronized so two callers cannot both pass the state check and open two sockets.
     */
    @Synchronized
    fun connect() {
        if (isDisconnecting) return

        val currentState = _connectionState
        // RECONNECTING and DISCONNECTED are allowed through, which lets the job launched by
        // scheduleReconnect() call this method.
        if (currentState == WebSocketState.CONNECTING || currentState == WebSocketState.CONNECTED) return

        // Limpa recursos anteriores
        heartbeatJob?.cancel()
        // Clears the old heartbeat and socket before a new socket is created, so a leftover loop
        // or socket cannot act on the new connection.
        heartbeatJob = null
        webSocket?.cancel()
        webSocket = null

        _connectionState = WebSocketState.CONNECTING

        val url = ServerConfig.url("wss://ws.player-sync.example/ws?station_id=$stationId")

        val request = Request.Builder()
            .url(url)
            .build()

        Log.i(TAG, "Connecting to $url")

        // The listener callbacks run on OkHttp threads, so they touch the shared fields from
        // outside this method's lock.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            // Resetting reconnectAttempts here brings the next backoff back to about 2 s.
            // Resetting pendingPingCount gives the new heartbeat a clean count.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "Connected")
                _connectionState = WebSocketState.CONNECTED
                reconnectAttempts = 0
                pendingPingCount = 0
                startHeartbeat()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "Message received: $text")
                handleMessage(text)
            }

            // Replies with a normal close (1000) to finish the close handshake; reconnecting is
            // left to onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Closing: $reason")
                _connectionState = WebSocketState.DISCONNECTED
                webSocket.close(1000, null)
            }

            // The identity check matters because connect() and scheduleReconnect() cancel old
            // sockets, and their late callbacks must not mark the current one disconnected or
            // schedule another reconnect.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "Closed: $code - $reason")
                // Socket já substituído: seu fechamento não mexe no estado nem no socket novo.
                if (webSocket !== this@WebSocketManager.webSocket) return
                _connectionState = WebSocketState.DISCONNECTED

                // Reconecta se a fechada não foi intencional
                if (!isDisconnecting) {
                    Log.w(TAG, "Conexão fechada pelo servidor — agendando reconexão")
                    scheduleReconnect()
                }
            }

            // Uses the same identity check as onClosed. A socket cancelled by the heartbeat has
            // already been replaced by null, so its failure is ignored here.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== this@WebSocketManager.webSocket) return
                _connectionState = WebSocketState.DISCONNECTED

                if (isDisconnecting) return

                Log.e(TAG, "Failure: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    private fun handleMessage(text: String) {
        try {
            // Qualquer mensagem recebida = sinal de que o servidor está vivo
            // Reseta o contador de pings pendentes independente do tipo de mensagem
            pendingPingCount = 0
            val json = JSONObject(text)

            // A missing "type" gives an empty string and lands in the else branch. Parse errors,
            // including from the handlers, are caught below and only logged.
            when (json.optString("type")) {
                "ping" -> {
                    handlePing(json)
                }

                "pong" -> { /* ack do nosso ping — nada a fazer */ }

                "hello" -> {
                    // Servidor emite 'hello' ao aceitar a conexão.
                    Log.i(TAG, "Server hello received (station: ${json.optString("station_id","")})")
                }

                "playlist_changed" -> {
                    handlePlaylistChanged(json)
                }

                "set_brightness" -> {
                    handleSetBrightness(json)
                }

                "set_brightness_schedule" -> {
                    handleSetBrightnessSchedule(json)
                }

                "set_auto_start" -> {
                    handleSetAutoStart(json)
                }

                "commands_available" -> {
                    eventHandler.onCommandsAvailable()
                }

                "config_changed" -> {
                    eventHandler.onConfigChanged()
                }

                "command" -> {
                    handleCommand(json)
                }

                else -> {
                    Log.w(TAG, "Unknown message type: ${json.optString("type")}")
                }
            }

        } catch (e: Exception) {
            Log.w(TAG, "Invalid message format: ${e.message}")
        }
    }

    /**
     * The ping_id is echoed back unchanged, or as an empty string if it is absent. The pong goes
     * through send(), so it is dropped unless the state is CONNECTED.
     */
    private fun handlePing(json: JSONObject) {
        pendingPingCount = 0
        val pingId = json.optString("ping_id", "")
        val pong = JSONObject().apply {
            put("type", "pong")
            put("ping_id", pingId)
            put("timestamp", System.currentTimeMillis())
        }
        send(pong.toString())
    }

    /**
     * Marks the shutdown before closing, so the onClosed and onFailure that follow see
     * isDisconnecting and do not reconnect. reconnectJob is not cancelled here, but its body
     * checks the flag.
     */
    fun disconnect() {
        isDisconnecting = true
        heartbeatJob?.cancel()
        heartbeatJob = null
        _connectionState = WebSocketState.DISCONNECTED
        webSocket?.close(1000, "App closing")
        webSocket = null
    }

    /**
     * Both conditions are needed: the state can be CONNECTED while the socket field has been
     * replaced, and the reverse.
     */
    fun isConnected(): Boolean {
        return _connectionState == WebSocketState.CONNECTED && webSocket != null
    }

    /**
     * Envia uma mensagem de texto pelo WebSocket.
     * Retorna true se a mensagem foi enviada com sucesso, false caso contrário.
     */
    fun send(message: String): Boolean {
        // Reads webSocket once into a local so that a concurrent replacement cannot change the
        // socket between the check and the send. A false from OkHttp's send means the message was
        // not queued.
        return try {
            val ws = webSocket
            if (ws != null && _connectionState == WebSocketState.CONNECTED) {
                val result = ws.send(message)
                if (result) {
                    Log.d(TAG, "Message sent: $message")
                } else {
                    Log.w(TAG, "Failed to send message (buffer full)")
                }
                result
            } else {
                Log.w(TAG, "Cannot send: WebSocket not connected (state: $_connectionState)")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending message: ${e.message}")
            false
        }
    }

    /**
     * Envia um JSONObject pelo WebSocket.
     */
    fun send(json: JSONObject): Boolean = send(json.toString())

    /**
     * Example: an applied notice at t=0 and another at t=2000 give elapsed=2000. The job waits
     * 5000-2000+250=3250 ms and applies at t=5250, just past the window. Any notices up to then
     * only replace pendingPlaylistJson.
     */
    @Synchronized
    private fun handlePlaylistChanged(json: JSONObject) {
        val now = System.currentTimeMillis()
        val elapsed = now - lastPlaylistChangeTime
        if (elapsed < DEBOUNCE_TIME) {
            // Rajada: guarda apenas o ÚLTIMO aviso e agenda a aplicação pro fim do debounce.
            pendingPlaylistJson = json
            // Only one delayed job exists per burst; later notices in the window just overwrite
            // the pending JSON for it to pick up.
            if (pendingPlaylistJob?.isActive != true) {
                pendingPlaylistJob = scope.launch {
                    delay(DEBOUNCE_TIME - elapsed + 250)
                    // Takes the pending notice and clears both fields under the same lock as
                    // handlePlaylistChanged, so a notice cannot be lost between the read and the
                    // reset.
                    val pending = synchronized(this@WebSocketManager) {
                        // Solta o job ao pegar o aviso: um aviso que chegue enquanto este aplica
                        // agenda outro, em vez de ficar pendente sem job.
                        pendingPlaylistJob = null
                        pendingPlaylistJson.also { pendingPlaylistJson = null }
                    } ?: return@launch
                    Log.d(TAG, "playlist_changed adiado pelo debounce: aplicando agora")
                    lastPlaylistChangeTime = System.currentTimeMillis()
                    aplicarPlaylistChanged(pending)
                }
            } else {
                Log.d(TAG, "playlist_changed dentro do debounce: substituiu o aviso pendente")
            }
            return
        }
        // Outside the window the notice applies at once, and any older pending notice is
        // discarded. A still-active job then finds nothing and returns.
        lastPlaylistChangeTime = now
        pendingPlaylistJson = null
        aplicarPlaylistChanged(json)
    }

    /**
     * A design_updated reason with a non-empty media_id triggers only onDesignUpdated. Any other
     * reason, a missing data object or an empty media_id falls back to onPlaylistChanged.
     */
    private fun aplicarPlaylistChanged(json: JSONObject) {
        val data = json.optJSONObject("data")
        val reason = data?.optString("reason")

        if (reason == "design_updated") {
            val mediaId = data.optString("media_id")
            if (mediaId.isNotEmpty()) {
                eventHandler.onDesignUpdated(mediaId)
                return
            }
        }

        eventHandler.onPlaylistChanged()
    }

    private fun handleSetAutoStart(json: JSONObject) {
        val data = json.optJSONObject("data")
        // Precedence is data.enabled, then top-level enabled, then auto_start_enabled. A value
        // that optBoolean cannot read as a boolean becomes true.
        val enabled = when {
            data?.has("enabled") == true -> data.optBoolean("enabled", true)
            json.has("enabled") -> json.optBoolean("enabled", true)
            json.has("auto_start_enabled") -> json.optBoolean("auto_start_enabled", true)
            else -> {
                Log.w(TAG, "set_auto_start ignorado: campo 'enabled' ausente")
                return
            }
        }

        Log.i(TAG, "set_auto_start push recebido: enabled=$enabled")
        eventHandler.onAutoStartEnabledChanged(enabled)
    }

    private fun handleSetBrightness(json: JSONObject) {
        val dataObj = json.optJSONObject("data")
        // The first key present wins, with data.brightness_percent checked first. A value that
        // cannot be read as an int, or no key at all, becomes -1, which fails the range check
        // below.
        val brightness = when {
            dataObj?.has("brightness_percent") == true -> dataObj.optInt("brightness_percent", -1)
            dataObj?.has("brightness") == true -> dataObj.optInt("brightness", -1)
            json.has("brightness_percent") -> json.optInt("brightness_percent", -1)
            json.has("brightness") -> json.optInt("brightness", -1)
            else -> -1
        }

        if (brightness in 0..100) {
            Log.d(TAG, "set_brightness push: $brightness%")
            eventHandler.onScreenBrightnessPercent(brightness)
            return
        }

        Log.w(TAG, "set_brightness ignorado (brightness_percent 0-100): recebido=$brightness")
    }

    private fun handleSetBrightnessSchedule(json: JSONObject) {
        val dataObj = json.optJSONObject("data")
        // A schedule inside data takes priority over a top-level one. A non-array value under that
        // key counts as absent.
        val schedule = dataObj?.optJSONArray("schedule")
            ?: json.optJSONArray("schedule")

        if (schedule == null) {
            Log.w(TAG, "set_brightness_schedule ignorado: campo 'schedule' ausente")
            return
        }

        Log.d(TAG, "set_brightness_schedule push: ${schedule.length()} entradas")
        eventHandler.onBrightnessScheduleReceived(schedule)
    }

    /**
     * Synchronized together with the isActive check, so concurrent close, failure and heartbeat
     * paths schedule only one reconnect.
     */
    @Synchronized
    private fun scheduleReconnect() {
        if (isDisconnecting) return
        // Evita acumular reconexões paralelas se já há uma agendada
        if (reconnectJob?.isActive == true) return

        // Garante que não fica nenhum socket "zumbi" pendurado antes de reconectar
        webSocket?.cancel()
        webSocket = null
        heartbeatJob?.cancel()
        heartbeatJob = null

        _connectionState = WebSocketState.RECONNECTING

        // The exponent is capped at 5. Attempt 0 gives 2000 ms, attempt 3 gives 16000 ms, and
        // attempt 5 or more gives 64000 ms, which is clamped to 60000 ms.
        val delay = minOf((1L shl minOf(reconnectAttempts, 5)) * 2000L, maxReconnectDelay)
        // Adds a random offset of up to ±25 %, so 2000 ms becomes something between 1500 and 2500
        // ms. The floor below keeps it at 1000 ms or more.
        val jitter = (delay * 0.25 * (Math.random() * 2 - 1)).toLong()
        val finalDelay = maxOf(delay + jitter, 1000L)

        reconnectAttempts++
        Log.i(TAG, "Reconnecting in ${finalDelay}ms (attempt $reconnectAttempts)")

        // The isDisconnecting check is repeated after the delay because disconnect() may have run
        // while the job slept.
        reconnectJob = scope.launch {
            delay(finalDelay)
            if (!isDisconnecting) {
                connect()
            }
        }
    }

    /**
     * Envia uma resposta de comando para o backend via WebSocket
     */
    private fun sendCommandResponse(commandId: String, status: String, data: JSONObject) {
        val response = JSONObject().apply {
            put("type", "command_response")
            put("command_id", commandId)
            put("status", status)
            put("data", data)
            put("timestamp", System.currentTimeMillis())
        }
        send(response.toString())
    }

    /**
     * Processa um comando recebido via WebSocket.
     */
    private fun handleCommand(json: JSONObject) {
        // Fields are read from data when that object exists, and from the top level only when it
        // does not. A data object without command_id therefore yields an empty id and the command
        // is rejected.
        val data = json.optJSONObject("data")
        val commandId = data?.optString("command_id", "") ?: json.optString("command_id", "")
        val action = data?.optString("action", "") ?: json.optString("action", "")
        val params = data?.optJSONObject("params") ?: json.optJSONObject("params")

        if (commandId.isEmpty() || action.isEmpty()) {
            Log.w(TAG, "Invalid command: missing command_id or action. JSON: $json")
            return
        }

        // Verifica deduplicação: se o mesmo comando chega duas vezes (broadcast duplicado),
        // responde success sem re-executar (idempotente).
        val isDuplicate = synchronized(processedCommands) {
            // The check and the insert happen in one lock on the map, so two copies arriving
            // together cannot both be marked as new.
            if (processedCommands.containsKey(commandId)) {
                true
            } else {
                processedCommands[commandId] = System.currentTimeMillis()
                false
            }
        }

        // The duplicate is still acknowledged as success, with dedup=true, so the sender gets a
        // reply for every copy while the action runs only once.
        if (isDuplicate) {
            Log.w(TAG, "Comando duplicado $commandId ($action) ignorado - reenviando ack")
            // Re-envia ack para o backend, marcado como duplicado.
            val dedupData = JSONObject().apply {
                put("dedup", true)
            }
            sendCommandResponse(commandId, "success", dedupData)
            return
        }

        Log.d(TAG, "Processing command: $action (id: $commandId)")

        // Processa em background via coroutine
        scope.launch {
            try {
                // A null result means the handler did not recognise the action. A missing params
                // object is passed as an empty JSONObject.
                val result = eventHandler.onCommandReceived(commandId, action, params ?: JSONObject())

                // A result without a "success" key counts as success; only an explicit false is
                // reported as error.
                if (result != null) {
                    // Comando conhecido; "success": false no resultado é uma falha
                    sendCommandResponse(commandId, if (result.optBoolean("success", true)) "success" else "error", result)
                } else {
                    // Comando desconhecido - responde com erro
                    val errorData = JSONObject().apply {
                        put("code", "E005")
                        put("message", "Comando desconhecido: $action")
                    }
                    sendCommandResponse(commandId, "error", errorData)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing command $action: ${e.message}")
                val errorData = JSONObject().apply {
                    put("code", "E999")
                    put("message", e.message ?: "Erro interno")
                }
                sendCommandResponse(commandId, "error", errorData)
            }
        }
    }

    /**
     * Runs until the state leaves CONNECTED, or until the silence limit triggers a reconnect. The
     * first ping goes out 30 s after open.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (_connectionState != WebSocketState.CONNECTED) break

                // Incrementa antes de enviar: se a conexão está zumbi, nenhuma mensagem
                // chega e o contador sobe. handleMessage() zera ao receber qualquer mensagem.
                pendingPingCount++

                val ping = JSONObject().apply {
                    put("type", "ping")
                    put("ping_id", System.currentTimeMillis().toString())
                    put("timestamp", System.currentTimeMillis())
                }
                send(ping)

                // The counter is only zeroed by incoming messages, so reaching three means three
                // intervals passed with nothing received, even if the sends themselves succeeded.
                if (pendingPingCount >= MAX_UNANSWERED_PINGS) {
                    Log.w(TAG, "Zombie connection detected ($pendingPingCount unanswered pings). Forcing reconnect.")
                    // Nulling the field first makes the cancelled socket's onFailure fail the
                    // identity check, so scheduleReconnect() here is the only reconnect for this
                    // event.
                    webSocket?.cancel()
                    webSocket = null
                    _connectionState = WebSocketState.DISCONNECTED
                    pendingPingCount = 0
                    scheduleReconnect()
                    break
                }
            }
        }
    }
}
