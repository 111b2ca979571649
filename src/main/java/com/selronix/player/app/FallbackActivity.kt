/*
 * Shown while the player does not yet have enough downloaded media to start. It sets immersive
 * fullscreen, keeps the screen on, restores brightness, its schedule and rotation, and connects a
 * WebSocket for remote commands when a station id is stored. A loop in lifecycleScope syncs the
 * manifest, counts completed and pending media in the local database, and opens PlayerActivity
 * once enough files are ready; two flow collectors keep the status texts in step with download
 * progress. The conflated channel links the two sides: WebSocket handlers sync and send Unit so
 * that the loop's 2-second wait ends early. Without a token it goes to LoginActivity instead.
 */
package com.selronix.player.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.BrightnessController
import app.device.BrightnessScheduler
import app.device.PreferencesManager
import app.device.RotationManager
import com.selronix.player.R
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.sync.CommandHandler
import com.selronix.player.sync.SyncManager
import com.selronix.player.sync.WebSocketEventHandler
import com.selronix.player.sync.WebSocketManager
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class FallbackActivity : AppCompatActivity() {
    private lateinit var syncManager: SyncManager
    private lateinit var downloadManager: com.selronix.player.download.DownloadManager
    private lateinit var prefs: PreferencesManager
    /**
     * Nullable because it is created only when a station id exists; onDestroy disconnects it and
     * sets it back to null.
     */
    private var webSocketManager: WebSocketManager? = null
    private var commandHandler: CommandHandler? = null
    private lateinit var statusText: TextView
    private lateinit var detailsText: TextView
    private lateinit var percentText: TextView
    private lateinit var extraInfoText: TextView

    private lateinit var rootContainer: android.widget.FrameLayout
    
    // Gerenciadores de tela
    private lateinit var screenRotationManager: RotationManager
    private lateinit var brightnessScheduler: BrightnessScheduler

    /**
     * Built on first use from the application context, so the first access happens inside the
     * coroutines below, not during field initialization.
     */
    private val dao: AppDao by lazy { AppDatabase.getDatabase(applicationContext).appDao() }

    /**
     * CONFLATED means sends that arrive before a receive collapse into one and trySend never
     * suspends, so three quick events still wake the sync loop only once.
     */
    private val channel = Channel<Unit>(Channel.CONFLATED)
    
    /**
     * Everything here runs inside a coroutine; if the station id is null or empty, neither the
     * handler nor the socket is created, and this screen then gets no remote commands or
     * push-triggered syncs.
     */
    private fun setupWebSocket() {
        lifecycleScope.launch {
            val stationId = prefs.getStationId()
            if (!stationId.isNullOrEmpty()) {
                // Initialize CommandHandler
                commandHandler = CommandHandler(this@FallbackActivity, downloadManager)
                commandHandler?.setBrightnessScheduler(brightnessScheduler)
                // Uses the same order as the playlist and design events: clear the guard, sync,
                // then signal the loop, so the loop's next pass reads the manifest this sync has
                // just stored.
                commandHandler?.setOnForceSyncRequested {
                    lifecycleScope.launch {
                        Log.d("FallbackActivity", "Force sync requested via WebSocket command")
                        syncManager.invalidateSyncGuard()
                        syncManager.syncManifest()
                        channel.trySend(Unit) // Wake up the loop
                    }
                }
                
                // Initialize WebSocket
                webSocketManager = WebSocketManager(
                    stationId = stationId,
                    scope = lifecycleScope,
                    eventHandler = object : WebSocketEventHandler {
                        // Any exception from processCommand is logged and turned into null, the
                        // same result as when commandHandler is null; the returned object goes
                        // back to WebSocketManager.
                        override suspend fun onCommandReceived(messageId: String, cmd: String, data: JSONObject): JSONObject? {
                            Log.d("FallbackActivity", "WS: Command received: $cmd (id: $messageId)")
                            return try {
                                commandHandler?.processCommand(cmd, data, messageId)
                            } catch (e: Exception) {
                                Log.e("FallbackActivity", "Error processing command: $cmd", e)
                                null
                            }
                        }
                        
                        // Only logs; unlike the playlist and design events it starts no sync and
                        // does not wake the loop.
                        override fun onConfigChanged() {
                            Log.d("FallbackActivity", "WS: Config changed")
                        }
                        
                        override fun onCommandsAvailable() {
                            Log.d("FallbackActivity", "WS: Commands available")
                        }
                        
                        override fun onPlaylistChanged() {
                            lifecycleScope.launch {
                                Log.d("FallbackActivity", "WS: Playlist changed - invalidating guard and syncing")
                                syncManager.invalidateSyncGuard()
                                syncManager.syncManifest()
                                channel.trySend(Unit) // Wake up the loop immediately
                            }
                        }
                        
                        override fun onDesignUpdated(mediaId: String) {
                            lifecycleScope.launch {
                                Log.d("FallbackActivity", "WS: Design updated for $mediaId - invalidating guard and syncing")
                                syncManager.invalidateSyncGuard()
                                syncManager.syncManifest()
                                channel.trySend(Unit) // Wake up the loop immediately
                            }
                        }

                        
                        // Passes lifecycleScope so the scheduling work is tied to this activity's
                        // lifetime.
                        override fun onBrightnessScheduleReceived(schedule: JSONArray) {
                            brightnessScheduler.updateSchedule(lifecycleScope, this@FallbackActivity, schedule)
                        }

                        override fun onScreenBrightnessPercent(percent: Int) {
                            BrightnessController.setBrightnessAndNotify(this@FallbackActivity, percent)
                        }
                    }
                )
                // Called only after the handler and callbacks are wired, so no event arrives
                // before they exist.
                webSocketManager?.connect()
                Log.d("FallbackActivity", "WebSocket initialized in FallbackActivity")
            } else {
                Log.w("FallbackActivity", "No stationId, WebSocket not initialized")
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fallback)

        // Fullscreen immersive
        try {
            // API 30 and later use WindowInsetsController; older versions fall back to the
            // deprecated systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ (API 30+)
                window.insetsController?.apply {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior =
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Android 10 e inferior (API 29-)
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }

            // Keep screen on
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            // A failure in window setup is logged and ignored, and the screen carries on without
            // fullscreen or keep-screen-on.
            Log.e("FallbackActivity", "Error setting fullscreen", e)
        }

        // Views are bound before any coroutine is launched, because the collectors and the loop
        // write to them.
        rootContainer = findViewById(R.id.rootContainer)
        statusText = findViewById(R.id.statusText)
        detailsText = findViewById(R.id.detailsText)
        percentText = findViewById(R.id.percentText)
        extraInfoText = findViewById(R.id.extraInfoText)

        prefs = PreferencesManager(applicationContext)
        downloadManager = com.selronix.player.download.DownloadManager.getInstance(applicationContext)
        syncManager = SyncManager(applicationContext, downloadManager)
        
        // Inicializa RotationManager
        screenRotationManager = RotationManager(this)
        
        // Inicializa BrightnessScheduler
        brightnessScheduler = BrightnessScheduler(this)
        // The scheduler is registered as the brightness listener before the saved brightness is
        // restored.
        BrightnessController.setBrightnessListener(brightnessScheduler)

        // IMMEDIATE brightness restoration
        BrightnessController.restoreBrightness(this)
        
        // Restaura schedule de brilho salvo
        brightnessScheduler.restoreSchedule(lifecycleScope, this)

        // Initialize WebSocket
        setupWebSocket()

        // Single coroutine that applies rotation, checks the token, starts both collectors as
        // child jobs, and then runs the sync loop; the children end when this activity's
        // lifecycleScope is cancelled.
        lifecycleScope.launch {
            // 0. Aplicar rotação salva imediatamente
            val rotation = prefs.getFormato()
            screenRotationManager.applyRotation(rootContainer, rotation)

            // 1. Verifica token; sem token volta para o login
            val token = prefs.getToken()
            // Returning here stops the loop before it starts; finish removes this screen so Back
            // does not return to it.
            if (token.isNullOrEmpty()) {
                startActivity(Intent(this@FallbackActivity, LoginActivity::class.java))
                finish()
                return@launch
            }

            // 1.1 Observe Download Progress (Global)
            launch {
                // With collectLatest, a new progress value cancels the block still running for the
                // previous one, including its database read.
                downloadManager.downloadProgress.collectLatest { progress ->
                    // Verifica manifesto e estado da fila
                    val manifest = dao.getManifest()
                    // The check runs on the raw JSON text: a missing manifest, one with no
                    // "medias": key, or one with either of the two empty-array spellings counts as
                    // having nothing to show.
                    val hasManifest =
                            manifest != null &&
                                    !manifest.json.contains("\"medias\":[]") &&
                                    !manifest.json.contains("\"medias\": []") &&
                                    manifest.json.contains("\"medias\":")
                    val hasActive = progress.activeDownloads > 0

                    if (hasActive && hasManifest) {
                        statusText.setText(R.string.fallback_downloading)

                        // Contador de Arquivos (Ex: 1 de 5)
                        val current = progress.totalCompleted + 1 // Aproximacao visual
                        val total = progress.totalCompleted + progress.totalPending

                        // Evita sobrescrita se ja estiver mostrando nomes
                        if (!detailsText.text.toString().contains("Baixando agora")) {
                            detailsText.text = getString(R.string.fallback_file_count, current, total)
                            detailsText.visibility = View.VISIBLE
                        }

                        // Progresso Geral
                        val percent = (progress.averageProgress * 100).toInt()
                        percentText.text = getString(R.string.fallback_percent, percent)
                        percentText.visibility = View.VISIBLE
                    } else {
                        statusText.setText(R.string.fallback_waiting)
                        detailsText.setText(R.string.fallback_no_downloads)
                        detailsText.visibility = View.VISIBLE
                        percentText.visibility = View.GONE
                    }
                }
            }

            // 1.2 Observe Active Files List
            launch {
                // Only a non-empty map rewrites the text; when it empties, the old list stays
                // until the progress collector writes over it.
                downloadManager.activeFileProgress.collectLatest { activeFiles ->
                    if (activeFiles.isNotEmpty()) {
                        val listStr = StringBuilder()
                        listStr.append("Baixando agora:\n")
                        activeFiles.values.forEach { file ->
                            val percent = file.progress.toInt()
                            listStr.append("\u2022 ${file.fileName} (${percent}%)\n")
                        }
                        detailsText.text = listStr.toString()
                        detailsText.visibility = View.VISIBLE
                    }
                }
            }

            // 2. Sync Loop Engine
            while (true) {
                // A. Perform Sync Check
                extraInfoText.text = getString(R.string.fallback_checking)
                // Every pass syncs first, so the counts below reflect the latest manifest the
                // server returned.
                syncManager.syncManifest()

                // B. Check Manifest Content
                val manifest = dao.getManifest()
                // Same emptiness rule as the progress collector; json is null when there is no
                // usable media list.
                val json =
                        manifest?.json?.takeIf {
                            !it.contains("\"medias\":[]") &&
                                    !it.contains("\"medias\": []") &&
                                    it.contains("\"medias\":")
                        }

                if (json != null) {
                    // C. Check File Status with BUFFER LOGIC
                    val completedFiles = dao.countCompletedMedia()
                    val pendingFiles = dao.countPendingMedia()
                    val totalKnownFiles = completedFiles + pendingFiles
                    
                    // Buffer: aguarda pelo menos 3 arquivos completos antes de iniciar o player
                    // Se a playlist tem menos de 3 itens, espera pelo total conhecido.
                    val minFilesToStart = if (totalKnownFiles > 0) minOf(3, totalKnownFiles) else 3

                    // Atualiza UI
                    extraInfoText.text = getString(R.string.fallback_files_ready, completedFiles, totalKnownFiles)

                    Log.d("FallbackActivity", "Status: completed=$completedFiles, pending=$pendingFiles, need=$minFilesToStart")

                    // Verifica se tem buffer suficiente (ou se nada mais esta pendente)
                    val hasBuffer = (completedFiles >= minFilesToStart) || (completedFiles > 0 && pendingFiles == 0)

                    if (hasBuffer) {
                        Log.d("FallbackActivity", "\u2705 Ready to play! ($completedFiles/$totalKnownFiles files)")
                        // finish keeps this screen off the back stack, and returning ends the loop
                        // for good.
                        startActivity(Intent(this@FallbackActivity, PlayerActivity::class.java))
                        finish()
                        return@launch
                    } else {
                        // Wait for updates (WebSocket events) with 2s timeout
                        extraInfoText.text = getString(R.string.fallback_retry_in, 2)
                        // Waits up to 2000 ms or until a channel signal, whichever comes first;
                        // the result is ignored because either way the loop syncs again.
                        withTimeoutOrNull(2000) { channel.receive() }
                    }
                } else {
                    // Covers both a missing manifest and one whose media list is empty; the wait
                    // is the same as in the buffering case.
                    Log.d("FallbackActivity", "Manifest empty, waiting for content...")
                    extraInfoText.text = getString(R.string.fallback_retry_in, 2)
                    withTimeoutOrNull(2000) { channel.receive() }
                }
            }
        }
    }
    
    /**
     * The loop and the collectors need no explicit stop here because lifecycleScope is cancelled
     * when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        
        // Para ticker do BrightnessScheduler
        if (::brightnessScheduler.isInitialized) {
            brightnessScheduler.stopTicker()
        }
        
        // Disconnect WebSocket
        webSocketManager?.disconnect()
        // Clearing both references after disconnect means no later callback can use them.
        webSocketManager = null
        commandHandler = null
        Log.d("FallbackActivity", "WebSocket disconnected")
    }

    companion object
}
