package com.selronix.player.sync

import android.app.Activity
import android.util.Log
import app.device.BrightnessScheduler
import com.selronix.player.download.DownloadManager
import org.json.JSONObject

/**
 * Executa os comandos remotos recebidos via WebSocket (type "command").
 *
 * Retorna o JSON de resposta `{success, code?, message}`, ou null para uma ação desconhecida
 * (o WebSocketManager responde E005). Uma ação cujo callback não foi registrado nesta tela
 * responde `success: false`.
 */
class CommandHandler(private val activity: Activity, private val downloadManager: DownloadManager) {

    private var brightnessScheduler: BrightnessScheduler? = null
    private var onForceSyncRequested: (() -> Unit)? = null
    private var onReboot: (() -> Unit)? = null
    private var onRestartApp: (() -> Unit)? = null
    private var onAppUpdateCheck: ((Boolean) -> Unit)? = null
    private var onCaptureScreen: ((String, JSONObject?) -> Unit)? = null
    private var onPause: (() -> Unit)? = null
    private var onResume: (() -> Unit)? = null
    private var onTogglePause: (() -> Unit)? = null
    private var isPausedProvider: (() -> Boolean)? = null
    private var overlayCallback: ((String, Long, String?, String?) -> Unit)? = null

    fun setBrightnessScheduler(scheduler: BrightnessScheduler) { brightnessScheduler = scheduler }
    fun setOnForceSyncRequested(callback: () -> Unit) { onForceSyncRequested = callback }
    fun setOnReboot(callback: () -> Unit) { onReboot = callback }
    fun setOnRestartApp(callback: () -> Unit) { onRestartApp = callback }
    fun setOnAppUpdateCheck(callback: (Boolean) -> Unit) { onAppUpdateCheck = callback }
    fun setOnCaptureScreen(callback: (String, JSONObject?) -> Unit) { onCaptureScreen = callback }
    fun setOnPause(callback: () -> Unit) { onPause = callback }
    fun setOnResume(callback: () -> Unit) { onResume = callback }
    fun setOnTogglePause(callback: () -> Unit) { onTogglePause = callback }
    fun setIsPausedProvider(provider: () -> Boolean) { isPausedProvider = provider }
    fun setOverlayCallback(callback: (String, Long, String?, String?) -> Unit) { overlayCallback = callback }

    suspend fun processCommand(type: String, payload: JSONObject, commandId: String = ""): JSONObject? {
        Log.d(TAG, "Comando $type (id: $commandId)")
        return when (type) {
            "reboot_device" -> run(onReboot, "Reiniciando o dispositivo") { cb ->
                // A resposta sai antes do reboot
                activity.window.decorView.postDelayed({ cb() }, 800)
            }
            "restart_app" -> run(onRestartApp, "Reiniciando o app") { it() }
            "check_app_update" -> run(onAppUpdateCheck, "Verificando atualização") { it(payload.optBoolean("force", true)) }
            "capture_screen" -> run(onCaptureScreen, "Captura solicitada") { it(commandId, payload) }
            "force_sync" -> run(onForceSyncRequested, "Sincronização solicitada") { it() }
            "pause" -> run(onPause, "Reprodução pausada") { activity.runOnUiThread(it) }
            "resume" -> run(onResume, "Reprodução retomada") { activity.runOnUiThread(it) }
            "toggle_pause" -> run(onTogglePause, "Pausa alternada") { activity.runOnUiThread(it) }
            "is_paused" -> run(isPausedProvider, "ok") { }?.apply {
                if (optBoolean("success")) put("paused", isPausedProvider!!())
            }
            "show_overlay" -> run(overlayCallback, "Mensagem exibida") {
                it(
                    payload.optString("text"),
                    payload.optLong("duration_ms", 10_000L),
                    payload.optString("user_name").ifEmpty { null },
                    payload.optString("title").ifEmpty { null }
                )
            }
            else -> null
        }
    }

    private inline fun <T> run(callback: T?, message: String, action: (T) -> Unit): JSONObject =
        if (callback == null) reply(false, "Comando indisponível nesta tela", "E006")
        else {
            action(callback)
            reply(true, message)
        }

    private fun reply(success: Boolean, message: String, code: String? = null) = JSONObject().apply {
        put("success", success)
        if (code != null) put("code", code)
        put("message", message)
    }

    companion object {
        private const val TAG = "CommandHandler"
    }
}
