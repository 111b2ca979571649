/*
 * Hosts the player screen and wires every playback, monitoring, sync and remote-command component
 * in onCreate. It tears them all down in onDestroy. A periodic sync loop fetches the manifest, and
 * startPlaybackIfReady starts the PlaybackScheduler once the database holds completed media.
 * Watchdog callbacks feed PlayerRecoveryManager, and the shared recovering flag records whether a
 * recovery is in progress. Each AppStateMachine emission passes through StateCollector, which can
 * leave for the login or blocked screen, switch download playback mode and update the loading UI.
 * Remote commands and WebSocket events reach the activity's internal members through small action
 * and handler objects that hold a reference to it.
 */
package com.selronix.player.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.BrightnessController
import app.device.BrightnessScheduler
import app.device.PreferencesManager
import app.device.RotationManager
import app.state.AppStateMachine
import app.state.PlayerState
import app.tv.TvNavController
import app.update.AppUpdateManager
import com.selronix.player.R
import com.selronix.player.download.DownloadManager
import com.selronix.player.layout.playback.AreaPlayerView
import com.selronix.player.monitoring.DisplayStateMonitor
import com.selronix.player.monitoring.HealthCheckReporter
import com.selronix.player.monitoring.MemoryWatchdog
import com.selronix.player.monitoring.PlaybackReporter
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.playback.MediaRenderer
import com.selronix.player.playback.PlaybackScheduler
import com.selronix.player.playback.PlaybackWatchdog
import com.selronix.player.playback.PlayerRecoveryManager
import com.selronix.player.sync.CommandHandler
import com.selronix.player.sync.HeartbeatManager
import com.selronix.player.sync.NetworkMonitor
import com.selronix.player.sync.StationConfigChecker
import com.selronix.player.sync.SyncManager
import com.selronix.player.sync.ViewsSyncManager
import com.selronix.player.sync.WebSocketManager
import com.selronix.player.sync.api.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Most fields are lateinit and assigned in onCreate, so reading them earlier throws. The internal
 * ones are read by the action and listener objects that receive this activity. wsManager is the
 * exception: it is assigned only when a station id exists.
 */
class PlayerActivity : AppCompatActivity() {

    internal lateinit var prefs: PreferencesManager
    internal lateinit var downloadManager: DownloadManager
    internal lateinit var syncManager: SyncManager
    internal lateinit var wsManager: WebSocketManager
    internal lateinit var heartbeatManager: HeartbeatManager
    internal lateinit var viewsSyncManager: ViewsSyncManager
    internal lateinit var stationConfigChecker: StationConfigChecker
    internal lateinit var brightnessScheduler: BrightnessScheduler
    internal lateinit var commandHandler: CommandHandler
    internal lateinit var appUpdateManager: AppUpdateManager
    internal lateinit var renderer: MediaRenderer
    internal lateinit var playbackWatchdog: PlaybackWatchdog
    /**
     * Nullable and always read with ?. in the callbacks below, so those lambdas are no-ops if it
     * is ever null.
     */
    internal var playerRecoveryManager: PlayerRecoveryManager? = null
    internal lateinit var scheduler: PlaybackScheduler
    internal lateinit var rootContainer: FrameLayout

    private lateinit var loadingLayout: View
    private lateinit var loadingText: TextView
    private lateinit var loadingDetails: TextView
    private lateinit var loadingPercent: TextView
    private lateinit var rotationManager: RotationManager
    private lateinit var tvNav: TvNavController
    private lateinit var memoryWatchdog: MemoryWatchdog
    private lateinit var displayStateMonitor: DisplayStateMonitor
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var healthCheckReporter: HealthCheckReporter
    /**
     * Created eagerly and handed to the scheduler in onCreate, which reports playback through it.
     */
    private val playbackReporter = PlaybackReporter()
    /**
     * The database is opened on first access. That happens on the main thread when the scheduler
     * is built, before startPlaybackIfReady queries it on IO.
     */
    private val dao by lazy { AppDatabase.getDatabase(applicationContext).appDao() }

    /** Verdadeiro entre o início de uma recuperação e seu resultado. */
    @Volatile private var recovering = false

    internal fun isRecovering(): Boolean = recovering

    /**
     * wsManager is assigned inside a coroutine and only for a non-empty station id. Callers must
     * check this before touching it, as onDestroy does.
     */
    internal fun isWsManagerInitialized(): Boolean = this::wsManager.isInitialized

    /**
     * The order matters here: managers are built first, then their callbacks are set, and only
     * then are the coroutines launched that emit states and sync results into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Keeps the display on for as long as this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        rootContainer = findViewById(R.id.rootContainer)
        loadingLayout = findViewById(R.id.loadingLayout)
        loadingText = findViewById(R.id.loadingText)
        loadingDetails = findViewById(R.id.loadingDetails)
        loadingPercent = findViewById(R.id.loadingPercent)

        prefs = PreferencesManager(applicationContext)
        downloadManager = DownloadManager.getInstance(applicationContext)
        syncManager = SyncManager(applicationContext, downloadManager)
        heartbeatManager = HeartbeatManager(applicationContext)
        viewsSyncManager = ViewsSyncManager(applicationContext)
        stationConfigChecker = StationConfigChecker(applicationContext)
        appUpdateManager = AppUpdateManager(this)
        // Started before the recovery manager is wired, because the success and failure callbacks
        // call recordRecovery and recordError on it.
        healthCheckReporter = HealthCheckReporter(prefs).also { it.start(lifecycleScope) }

        // Tela: rotação e brilho (listener antes de restaurar o brilho)
        rotationManager = RotationManager(this)
        // Set before startConfigChecker so the first format change the checker reports already
        // rotates rootContainer.
        stationConfigChecker.onFormatChanged = { rotationManager.applyRotation(rootContainer, it) }
        stationConfigChecker.startConfigChecker(lifecycleScope)
        brightnessScheduler = BrightnessScheduler(this)
        BrightnessController.setBrightnessListener(brightnessScheduler)
        BrightnessController.restoreBrightness(this)
        brightnessScheduler.restoreSchedule(lifecycleScope, this)

        // Reprodução e auto-recuperação
        renderer = MediaRenderer(
            this, findViewById(R.id.videoContainer), findViewById(R.id.imageView),
            findViewById(R.id.webView), findViewById(R.id.layoutPlayerView)
        )
        // The watchdog has no player yet. It starts watching only when the renderer reports the
        // first player it creates.
        playbackWatchdog = PlaybackWatchdog()
        // Cada vídeo cria um player novo: o watchdog passa a vigiar o atual
        renderer.setOnPlayerCreated {
            // The first player starts a monitoring loop in lifecycleScope. Later players only
            // rebind it, so a second loop is never started while one is active.
            if (playbackWatchdog.isActivelyMonitoring()) playbackWatchdog.rebindPlayer(it)
            else playbackWatchdog.startMonitoring(it, lifecycleScope)
        }
        // recovering goes true on start and back to false on success or failure. A success also
        // counts a recovery in the health report and passes its detail to RecoveryLogger.
        playerRecoveryManager = PlayerRecoveryManager(this).apply {
            onAppRestart = RestartRecoveryHandler
            onRecoveryStarted = { recovering = true }
            onRecoverySuccess = { recovering = false; healthCheckReporter.recordRecovery(); RecoveryLogger(it) }
            onRecoveryFailed = { _, _ -> recovering = false; healthCheckReporter.recordError() }
        }
        // Freeze and buffering timeout share this lambda. attemptRecovery suspends, so each
        // trigger launches its own coroutine, and the helpers passed in all hold this activity.
        val recover: () -> Unit = {
            lifecycleScope.launch {
                playerRecoveryManager?.attemptRecovery(
                    renderer, null, CurrentPosition(this@PlayerActivity), ReloadCurrentItem(this@PlayerActivity),
                    FirstFrameCheck(this@PlayerActivity), RebindWatchdog(this@PlayerActivity)
                )
            }
        }
        playbackWatchdog.onFreezeDetected = recover
        playbackWatchdog.onBufferingTimeout = recover
        // A black screen takes the software-decoder path instead of the general attemptRecovery
        // used for freezes.
        playbackWatchdog.onBlackScreenDetected = {
            lifecycleScope.launch {
                // A falha dessa recuperação não chama onRecoveryFailed: o flag é limpo aqui
                if (playerRecoveryManager?.recoverWithSoftwareDecoder(
                    renderer, ReloadCurrentItemRetry(this@PlayerActivity),
                    FirstFrameStatus(this@PlayerActivity), RebindWatchdog(this@PlayerActivity)
                ) == false) recovering = false
            }
        }
        // Each healthy report from the watchdog clears the recovery manager's failure count.
        playbackWatchdog.onHealthy = { playerRecoveryManager?.resetFailureCount() }
        // Registered through a static setter on AreaPlayerView. The reason string it receives is
        // forwarded unchanged to forceRestart.
        AreaPlayerView.setRestartCallback { playerRecoveryManager?.forceRestart(it) }
        // Shares the same watchdog and reporter instances used above, so the scheduler and
        // recovery path observe one player state.
        scheduler = PlaybackScheduler(renderer, dao, playbackWatchdog, playbackReporter, lifecycleScope)
        tvNav = TvNavController(this)
        renderer.setOnPlayerViewCreated {
            // Recebe o foco para que as teclas do controle remoto cheguem ao TvNavController
            it.isFocusable = true
            tvNav.attachPlayerView(it)
            it.requestFocus()
        }
        // The remote's center key toggles pause through the same action type that the toggle-pause
        // command uses.
        tvNav.setOnCenterListener(TogglePauseAction(this))

        memoryWatchdog = MemoryWatchdog(this).apply {
            onMemoryWarning = MemoryWarningLogger
            onMemoryCritical = MemoryCriticalLogger
            // The level is a free-memory fraction. For example, 0.057 gives (0.057 * 100).toInt()
            // = 5, so the restart reason reads "5% livre".
            onMemoryEmergency = { playerRecoveryManager?.forceRestart("memória em emergência (${(it * 100).toInt()}% livre)") }
            startMonitoring(lifecycleScope)
        }
        // Standby pauses and wake resumes playback, using the same action types as the remote
        // pause and resume commands.
        displayStateMonitor = DisplayStateMonitor(this).apply {
            onStandby = PauseAction(this@PlayerActivity)
            onWake = ResumeAction(this@PlayerActivity)
            start(lifecycleScope)
        }

        // Sincronização
        syncManager.onBeforeCleanup = { SchedulerStopper()() }
        // A new manifest may bring completed media, so playback is retried right away rather than
        // at the next loop cycle.
        syncManager.onManifestUpdated = { lifecycleScope.launch { startPlaybackIfReady() } }
        networkMonitor = NetworkMonitor(this).apply {
            // The download manager is told about the network change before the restore work is
            // launched.
            onNetworkRestored = {
                downloadManager.onNetworkStateChanged(true)
                lifecycleScope.launch { restoreAfterNetwork() }
            }
            onNetworkLost = { downloadManager.onNetworkStateChanged(false) }
            startMonitoring(lifecycleScope)
        }

        // Comandos remotos e WebSocket
        commandHandler = CommandHandler(this, downloadManager).apply {
            setBrightnessScheduler(brightnessScheduler)
            setOnForceSyncRequested(ForceSyncAction(this@PlayerActivity))
            setOnReboot(RebootAction(this@PlayerActivity))
            setOnRestartApp(RestartAppAction(this@PlayerActivity))
            setOnAppUpdateCheck(AppUpdateCheckAction(this@PlayerActivity))
            setOnCaptureScreen(CaptureScreenAction(this@PlayerActivity))
            setOnPause(PauseAction(this@PlayerActivity))
            setOnResume(ResumeAction(this@PlayerActivity))
            setOnTogglePause(TogglePauseAction(this@PlayerActivity))
            setIsPausedProvider(IsPausedAction(this@PlayerActivity))
            setOverlayCallback(OverlayCallback(this@PlayerActivity))
        }

        // The stored format is applied first. The WebSocket connects only when a station id is
        // saved; otherwise wsManager stays uninitialized for the whole life of the activity.
        lifecycleScope.launch {
            rotationManager.applyRotation(rootContainer, prefs.getFormato())
            val stationId = prefs.getStationId()
            if (!stationId.isNullOrEmpty()) {
                wsManager = WebSocketManager(stationId, lifecycleScope, WebSocketEventListener(this@PlayerActivity))
                wsManager.connect()
            }
        }
        // A single collector handles every state, including the current value emitted when
        // collection starts.
        lifecycleScope.launch { AppStateMachine.state.collect(StateCollector()) }
        // Progress reaches the loading screen only while it is visible; the updater checks this
        // itself.
        lifecycleScope.launch { downloadManager.downloadProgress.collect { DownloadProgressUpdater().invoke(it) } }
        // Laço de sincronização: o próximo ciclo vem do manifesto (SyncResult.nextSyncDelay)
        lifecycleScope.launch {
            // The loop ends when lifecycleScope is cancelled on destroy.
            while (isActive) {
                val result = syncManager.syncManifest()
                // Only a successful sync moves OfflinePlaying back to Playing; a failed sync
                // leaves the state unchanged.
                if (result.success && AppStateMachine.state.value is PlayerState.OfflinePlaying) {
                    AppStateMachine.transitionTo(PlayerState.Playing)
                }
                // Runs after every sync, successful or not, so media already on disk can start
                // playing while offline.
                startPlaybackIfReady()
                // The wait before the next cycle comes from the sync result, not from a fixed
                // interval.
                delay(result.nextSyncDelay)
            }
        }
        // Heartbeat e envio de views periódicos (access.php pede o próximo em 5 min)
        lifecycleScope.launch {
            // O heartbeat só é enviado tocando: a primeira batida espera o app chegar a Playing/OfflinePlaying
            AppStateMachine.state.first { it is PlayerState.Playing || it is PlayerState.OfflinePlaying }
            // After the first Playing or OfflinePlaying state, the loop keeps sending every
            // interval even if the state changes later.
            while (isActive) {
                heartbeatManager.sendHeartbeat()
                viewsSyncManager.scheduleSync() // envia as views gravadas pelo scheduler
                // 5 * 60 * 1000 = 300000 ms between heartbeats.
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /** Começa a tocar assim que houver mídia concluída. */
    private suspend fun startPlaybackIfReady() {
        // Reads the current state once without waiting for it to change.
        val state = AppStateMachine.state.value
        // In these two states handlePlayerState leaves the activity, so the scheduler is not
        // started.
        if (state is PlayerState.Blocked || state is PlayerState.Unconfigured) return
        // The database check runs on IO. scheduler.start runs back on the caller's context, which
        // is the main thread for both callers here.
        if (withContext(Dispatchers.IO) { HasCompletedMedia(dao)(this) }) scheduler.start()
    }

    /**
     * Only Unconfigured and Blocked leave the screen. All other states only toggle the download
     * manager's playback mode.
     */
    private fun handlePlayerState(state: PlayerState) {
        when (state) {
            is PlayerState.Unconfigured -> leaveTo(LoginActivity::class.java)
            is PlayerState.Blocked -> {
                // Playback is stopped before the blocked screen is launched and this activity
                // finishes.
                scheduler.stop()
                leaveTo(BlockedActivity::class.java)
            }
            is PlayerState.Playing, is PlayerState.OfflinePlaying -> downloadManager.setPlaybackMode(true)
            else -> downloadManager.setPlaybackMode(false)
        }
    }

    /**
     * The loading layout is hidden exactly when the state is Playing or OfflinePlaying.
     */
    private fun updatePlayerUi(state: PlayerState) {
        val playing = state is PlayerState.Playing || state is PlayerState.OfflinePlaying
        loadingLayout.visibility = if (playing) View.GONE else View.VISIBLE
        // The waiting text always replaces what is shown. The syncing text is set only if the text
        // is empty, so a message such as the downloading text is not overwritten.
        if (state is PlayerState.WaitingForContent) loadingText.setText(R.string.loading_waiting)
        else if (!playing && loadingText.text.isNullOrEmpty()) loadingText.setText(R.string.loading_syncing)
    }

    /**
     * The isFinishing guard stops a second state emission from launching the target twice.
     * CLEAR_TASK with NEW_TASK leaves the target as the only activity in the task.
     */
    private fun leaveTo(target: Class<*>) {
        if (isFinishing) return
        startActivity(Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /** BACK passa primeiro pelo controlador de TV; senão, o comportamento padrão. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        tvNav.handleBackKey(keyCode, event, isCustomControlsVisible = false) || super.onKeyDown(keyCode, event)

    /** Captura a tela atual e envia em segundo plano (comando capture_screen). */
    internal fun captureScreen(commandId: String, payload: org.json.JSONObject?) {
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when rootContainer has not
        // been laid out yet.
        val bmp = Bitmap.createBitmap(rootContainer.width.coerceAtLeast(1), rootContainer.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Drawing the view hierarchy happens on the calling thread. Only the upload is moved off
        // it.
        rootContainer.draw(Canvas(bmp))
        // The defaults apply when the payload is null or the key is missing: 1280 px maximum width
        // and JPEG quality 70.
        val maxWidth = payload?.optInt("max_width", 1280) ?: 1280
        val quality = payload?.optInt("quality", 70) ?: 70
        // The uploader owns the bitmap from here on and recycles it when it finishes.
        lifecycleScope.launch(Dispatchers.IO) { ScreenshotUploader(bmp, maxWidth, quality, commandId).upload() }
    }

    /** Mostra uma mensagem por cima do conteúdo durante durationMs. */
    internal fun showOverlay(text: String, durationMs: Long, userName: String?, title: String?) {
        val overlay = TextView(this).apply {
            // Null parts are dropped before joining. For example, title "Aviso", text "Hi" and a
            // null userName give "Aviso\nHi".
            this.text = listOfNotNull(title, text, userName?.let { "— $it" }).joinToString("\n")
            setTextColor(Color.WHITE)
            // The background is semi-transparent black with alpha 0xCC, so content stays faintly
            // visible behind the message.
            setBackgroundColor(0xCC000000.toInt())
            textSize = 28f
            gravity = Gravity.CENTER
            setPadding(48, 32, 48, 32)
        }
        rootContainer.addView(overlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        // The removal is posted to rootContainer's queue. Each call adds its own overlay view, so
        // overlapping messages stack and disappear separately.
        rootContainer.postDelayed({ rootContainer.removeView(overlay) }, durationMs)
    }

    /**
     * Teardown mirrors onCreate. wsManager is checked first because it may never have been
     * assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isWsManagerInitialized()) wsManager.disconnect()
        scheduler.stop()
        downloadManager.setPlaybackMode(false)
        playbackWatchdog.stopMonitoring()
        healthCheckReporter.stop()
        stationConfigChecker.stop()
        networkMonitor.stopMonitoring()
        displayStateMonitor.stop()
        memoryWatchdog.stopMonitoring()
        brightnessScheduler.stopTicker()
        // Clears the listener registered in onCreate, so the brightness controller no longer calls
        // this activity's scheduler.
        BrightnessController.setBrightnessListener(null)
        renderer.release()
    }

    companion object {
        /**
         * 5 * 60 * 1000L = 300000 ms. The Long suffix makes the arithmetic run as Long.
         */
        private const val HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000L
    }

    /**
     * Chamado pelo recovery manager quando o app é reiniciado.
     */
    internal object RestartRecoveryHandler : () -> Unit {
        /**
         * Logs to both the local log and the remote logger. As an object, it holds no reference to
         * the activity.
         */
        override fun invoke() {
            android.util.Log.w("PlayerActivity", "\uD83D\uDD04 App restart initiated by recovery manager")
            com.selronix.player.monitoring.RemoteLogger.log("warning", "recovery", "App REINICIADO pelo recovery (nível 3)")
        }
    }

    /**
     * Lida com mudanças de configuração da estação recebidas via WebSocket.
     */
    internal inner class ConfigChangeHandler {
        /**
         * Exceptions are logged and swallowed so a failing check does not escape to the WebSocket
         * caller. Format changes it finds go through onFormatChanged.
         */
        suspend fun handle() {
            try {
                stationConfigChecker.checkConfig()
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Error handling config change", e)
            }
        }
    }

    /**
     * Lida com atualizações de design recebidas via WebSocket.
     */
    internal inner class DesignUpdateHandler(private val mediaId: String) {
        /**
         * Clears the sync guard and then syncs immediately, outside the periodic loop. The result
         * of that sync is not used here.
         */
        suspend fun handle() {
            try {
                android.util.Log.d("PlayerActivity", "WS: Design updated for $mediaId")
                syncManager.invalidateSyncGuard()
                syncManager.syncManifest()
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Error handling design update", e)
            }
        }
    }

    /**
     * Fills the loading screen's text, file-count and percent views from a DownloadProgress value.
     */
    internal inner class DownloadProgressUpdater {
        /** Atualiza a UI de loading com o progresso do download. */
        suspend fun invoke(progress: DownloadManager.DownloadProgress) {
            // Só mostra se ainda está na tela de loading
            if (loadingLayout.visibility != View.VISIBLE) return

            // The shown number is the file in progress. For example, 3 completed and 2 pending
            // gives "4" of "5".
            if (progress.activeDownloads > 0) {
                loadingText.setText(R.string.loading_downloading)
                loadingDetails.text = getString(
                    R.string.loading_file_count,
                    progress.totalCompleted + 1,
                    progress.totalCompleted + progress.totalPending
                )
                loadingDetails.visibility = View.VISIBLE

                // For example, an averageProgress of 0.425 gives (0.425 * 100).toInt() = 42.
                val pct = (progress.averageProgress * 100).toInt()
                loadingPercent.text = getString(R.string.loading_percent, pct)
                loadingPercent.visibility = View.VISIBLE
            } else {
                // With no active downloads, only the details and percent views are hidden; the
                // main loading text stays as it is.
                loadingDetails.visibility = View.GONE
                loadingPercent.visibility = View.GONE
            }
        }
    }

    /**
     * Redimensiona o bitmap recebido, comprime como JPEG e envia
     * para apiv2/screenshot.php.
     * Recicla o bitmap original ao final.
     */
    private inner class ScreenshotUploader(
        private val source: Bitmap,
        private val maxWidth: Int,
        private val quality: Int,
        private val commandId: String
    ) {
        /**
         * Scales the bitmap down keeping its aspect ratio. For example, 1920x1080 with maxWidth
         * 1280 gives ratio 0.6667 and a height of 720. A bitmap no wider than maxWidth is returned
         * as the same object.
         */
        private fun scaleSource(): Bitmap {
            return  if (source.width > maxWidth) {
                val ratio = maxWidth.toFloat() / source.width.toFloat()
                val targetH = (source.height * ratio).toInt()
                Bitmap.createScaledBitmap(source, maxWidth, targetH, true)
            } else {
                source
            }
        }
    
        suspend fun upload() {
            // Starts as source, so the identity check below still works if scaleSource throws.
            var scaled: Bitmap = source
            try {
                scaled = scaleSource()
    
                val baos = java.io.ByteArrayOutputStream()
                // The quality value from the payload is passed to the JPEG encoder unchanged.
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                val bytes = baos.toByteArray()
    
                val token = prefs.getToken()
    
                // Returning here still runs the finally block, so source is recycled.
                if (token == null) {
                    android.util.Log.w("PlayerActivity", "captura: token ausente, abortando upload")
                    return
                }
    
                val stationId = prefs.getStationId() ?: ""
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
    
                // Along with the JPEG part, the form sends the station, the command and the scaled
                // dimensions, so the server can tie the capture to the remote command.
                val body = okhttp3.MultipartBody.Builder()
                    .setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("station_id", stationId)
                    .addFormDataPart("command_id", commandId)
                    .addFormDataPart("width", scaled.width.toString())
                    .addFormDataPart("height", scaled.height.toString())
                    .addFormDataPart(
                        "image",
                        "screenshot.jpg",
                        bytes.toRequestBody("image/jpeg".toMediaType())
                    )
                    .build()
    
                // The endpoint is resolved through ServerConfig.url, and the request is authorized
                // with the stored token as a bearer credential.
                val request = okhttp3.Request.Builder()
                    .url(ServerConfig.url("https://api.example/apiv2/screenshot.php"))
                    .addHeader("Authorization", "Bearer $token")
                    .post(body)
                    .build()
    
                // execute() blocks, which is acceptable because captureScreen launches this on
                // Dispatchers.IO. use closes the response.
                client.newCall(request).execute().use { response ->
                    android.util.Log.d("PlayerActivity", "screenshot upload HTTP ${response.code} (${bytes.size} bytes)")
                    // Both outcomes are reported to the remote logger; a non-2xx status is logged,
                    // not thrown.
                    if (response.isSuccessful) {
                        com.selronix.player.monitoring.RemoteLogger.log(
                            "info", "screenshot",
                            "Captura enviada OK (${bytes.size / 1024}KB, ${scaled.width}x${scaled.height})"
                        )
                    } else {
                        com.selronix.player.monitoring.RemoteLogger.log(
                            "warning", "screenshot",
                            "Upload de captura falhou: HTTP ${response.code}"
                        )
                    }
                }
                // Only a separately scaled copy is recycled here. source is left for the finally
                // block, so it is never recycled twice along this path.
                if (scaled !== source) {
                    try {
                        scaled.recycle()
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged locally and remotely and is not rethrown.
                android.util.Log.e("PlayerActivity", "Upload screenshot falhou: ${e.message}", e)
                com.selronix.player.monitoring.RemoteLogger.log(
                    "warning", "screenshot", "Upload de captura falhou: ${e.message}"
                )
            } finally {
                // Runs on every path (success, missing token or exception), so source is always
                // recycled once the upload ends.
                try {
                    source.recycle()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Registra avisos de memória (nível warning).
     */
    private object MemoryWarningLogger : (Float) -> Unit {
        /**
         * For example, a level of 0.15 logs as 15% free.
         */
        override fun invoke(level: Float) {
            android.util.Log.w("PlayerActivity", "\u26A0\uFE0F Memory warning: ${(level * 100).toInt()}% free")
        }
    }

    /**
     * Registra avisos de memória (nível crítico).
     */
    private object MemoryCriticalLogger : (Float) -> Unit {
        /**
         * Logs only, like the warning logger. The emergency level restarts the app instead.
         */
        override fun invoke(level: Float) {
            android.util.Log.w("PlayerActivity", "\uD83D\uDEA8 Memory critical: ${(level * 100).toInt()}% free")
        }
    }

    /** Para o scheduler e passa para o estado de sincronização. */
    private inner class SchedulerStopper {
        /**
         * The stop is wrapped in withContext(Dispatchers.Main); the Syncing transition and the 200
         * ms delay run on the caller's dispatcher.
         */
        suspend operator fun invoke() {
            // The scheduler is stopped before the state becomes Syncing. The 200 ms delay runs
            // after the transition, before the caller resumes. SyncManager calls this on IO: the
            // renderer's views are touched on the main thread.
            withContext(Dispatchers.Main) { scheduler.stop() }
            AppStateMachine.transitionTo(PlayerState.Syncing)
            delay(200)
        }
    }

    /**
     * For each state, the collector runs four steps in order: navigation and download mode, then
     * loading UI, then health status, then memory sync mode.
     */
    private inner class StateCollector : FlowCollector<PlayerState> {
        override suspend fun emit(value: PlayerState) {
            handlePlayerState(value)
            updatePlayerUi(value)
            // The status is the state class's simple name in lowercase. For example,
            // PlayerState.OfflinePlaying reports "offlineplaying".
            healthCheckReporter.currentStatus = value::class.java.simpleName.lowercase()
            // Sync mode is on only while the state is Syncing or Downloading, and is switched off
            // on every other state.
            memoryWatchdog.setActiveSyncMode(value is PlayerState.Syncing || value is PlayerState.Downloading)
        }
    }
}
