package com.selronix.player.playback

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import androidx.media3.common.Player

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Gerencia estratégias de recuperação quando o ExoPlayer fica travado.
 * 
 * Estratégias em ordem de agressividade:
 * 1. Soft Recovery: seek para posição atual + retry
 * 2. Hard Recovery: recriar player via ExoPlayerPool
 * 3. App Restart: reiniciar toda a aplicação
 */
class PlayerRecoveryManager(
    private val context: Context,
    private val maxConsecutiveFailures: Int = 3,
    private val recoveryDelayMs: Long = 2000L
) {
    
    companion object {
        private const val TAG = "PlayerRecoveryManager"
    }
    
    private var consecutiveFailures = 0
    private var lastRecoveryTime = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Estado de recuperação
    private var isRecovering = false
    
    // Callback para restart do app
    var onAppRestart: (() -> Unit)? = null
    
    // Callback para reportar início de recovery
    var onRecoveryStarted: ((level: Int) -> Unit)? = null
    
    // Callback para reportar sucesso
    var onRecoverySuccess: ((level: Int) -> Unit)? = null
    
    // Callback para reportar falha
    var onRecoveryFailed: ((failures: Int, reason: String) -> Unit)? = null
    
    /**
     * Tenta recuperar o player travado.
     * Escolhe a estratégia adequada baseada no número de falhas consecutivas.
     * 
     * @param renderer MediaRenderer para acessar o player
     * @param playerPool não utilizado
     * @param currentPositionProvider função que retorna a posição da mídia
     * @param reloadMediaCallback função suspend para recarregar mídia
     * @return resultado da tentativa de recuperação
     */
    suspend fun attemptRecovery(
        renderer: MediaRenderer,
        @Suppress("UNUSED_PARAMETER") playerPool: (() -> Any?)?,
        currentPositionProvider: () -> Long,
        reloadMediaCallback: suspend () -> Boolean,
        isFrameRenderedProvider: () -> Boolean = { true }, // Verificador de frame renderizado
        onMediaReloaded: () -> Unit = {} // Callback pós-reload
    ): RecoveryResult {
        // Evitar múltiplas recuperações simultâneas
        if (isRecovering) {
            // A rejected call returns here before the counter or lastRecoveryTime change, and
            // onRecoveryFailed is not invoked for it.
            Log.w(TAG, "Recuperação já em andamento. Ignorando.")
            return RecoveryResult(
                success = false,
                level = RecoveryLevel.SOFT,
                message = "Recovery already in progress"
            )
        }
        
        isRecovering = true
        // The counter rises before the level is chosen, so the first call sees 1. With the default
        // maximum of 3, calls 1, 2, 3 and 4 run soft, hard, hard and restart.
        consecutiveFailures++
        lastRecoveryTime = System.currentTimeMillis()
        
        Log.w(TAG, "🔧 Iniciando recuperação (tentativa $consecutiveFailures/$maxConsecutiveFailures)")
        
        return try {
            val result = when {
                // Primeira falha: tenta soft recovery
                consecutiveFailures == 1 -> {
                    attemptSoftRecovery(renderer, currentPositionProvider, isFrameRenderedProvider)
                }
                
                // Falhas seguintes até o máximo: tenta hard recovery
                consecutiveFailures <= maxConsecutiveFailures -> {
                    attemptHardRecovery(renderer, reloadMediaCallback, isFrameRenderedProvider, onMediaReloaded)
                }
                
                // Excedeu tentativas: reiniciar app
                else -> {
                    Log.e(TAG, "🚨 Máximo de falhas atingido ($maxConsecutiveFailures). Reiniciando app...")
                    attemptAppRestart()
                }
            }
            
            // Se sucesso, resetar contador
            if (result.success) {
                // Maps the enum to 1..3, the same numbers passed to onRecoveryStarted, so both
                // callbacks identify the same level.
                val levelInt = when(result.level) {
                    RecoveryLevel.SOFT -> 1
                    RecoveryLevel.HARD -> 2
                    RecoveryLevel.RESTART -> 3
                }
                // A scheduled restart also counts as success. The counter returns to 0 even though
                // the process has not restarted yet.
                consecutiveFailures = 0
                onRecoverySuccess?.invoke(levelInt)
                Log.i(TAG, "✅ Recuperação bem-sucedida (nível $levelInt): ${result.message}")
            } else {
                // On failure the counter is kept, so the next call escalates one step.
                onRecoveryFailed?.invoke(consecutiveFailures, result.message)
                Log.e(TAG, "❌ Recuperação falhou: ${result.message}")
            }
            
            result
        } finally {
            // Runs on every exit, including exceptions thrown out of a strategy, so a failed
            // attempt never blocks later ones.
            isRecovering = false
        }
    }
    
    /**
     * Tentativa de recuperação leve:
     * - Pausa o player
     * - Seek para posição atual
     * - Resume
     */
    private suspend fun attemptSoftRecovery(
        renderer: MediaRenderer,
        currentPositionProvider: () -> Long,
        isFrameRenderedProvider: () -> Boolean = { true } // Verificar frame após retomada
    ): RecoveryResult {
        Log.i(TAG, "🔧 Nível 1: Tentando soft recovery (seek + retry)")
        onRecoveryStarted?.invoke(1)
        
        return try {
            val player = renderer.getPlayer() 
                ?: return RecoveryResult(
                    false, 
                    RecoveryLevel.SOFT, 
                    "Player is null"
                )
            
            // 1. Salvar posição atual
            val savedPosition = currentPositionProvider()
            
            // 2. Pausar
            player.pause()
            // With defaults, soft recovery waits 500 + 500 + 2000 = 3000 ms before checking.
            delay(500)
            
            // 3. Seek para mesma posição
            player.seekTo(savedPosition)
            delay(500)
            
            // 4. Resume
            player.playWhenReady = true
            player.play()
            
            // 5. Aguardar estabilização
            delay(recoveryDelayMs)
            
            // 6. Verificar resultado
            val isPlaying = player.isPlaying && player.playbackState == Player.STATE_READY
            // Success needs playback and a rendered frame. A player that reports playing without a
            // frame still fails, so the next call escalates.
            val isFrameRendered = isFrameRenderedProvider()
            
            when {
                isPlaying && isFrameRendered -> RecoveryResult(
                    true, 
                    RecoveryLevel.SOFT, 
                    "Soft recovery successful"
                )
                isPlaying && !isFrameRendered -> RecoveryResult(
                    false, 
                    RecoveryLevel.SOFT, 
                    "Player playing but no frame rendered (tela preta)"
                )
                else -> RecoveryResult(
                    false, 
                    RecoveryLevel.SOFT, 
                    "Player not playing after soft recovery"
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e  // cancelada: não é falha de recuperação
            Log.e(TAG, "Erro na soft recovery", e)
            RecoveryResult(false, RecoveryLevel.SOFT, "Exception: ${e.message}")
        }
    }
    
    /**
     * Tentativa de recuperação pesada:
     * - Libera player atual
     * - Cria novo player via ExoPlayerPool
     * - Reinicializa
     * - Recarrega mídia
     */
    private suspend fun attemptHardRecovery(
        renderer: MediaRenderer,
        reloadMediaCallback: suspend () -> Boolean,
        isFrameRenderedProvider: () -> Boolean = { true }, // Verificar frame após reinicialização
        onMediaReloaded: () -> Unit = {} // Callback pós-reload
    ): RecoveryResult {
        Log.i(TAG, "🔧 Nível 2: Tentando hard recovery (recriar player)")
        onRecoveryStarted?.invoke(2)
        
        return try {
            // 1. Liberar player antigo
            Log.d(TAG, "Hard recovery: Liberando player atual...")
            // Order matters: release the old player, then have the pool recreate its main player,
            // and only then call initializePlayer.
            renderer.releasePlayer()
            delay(500)
            
            // 2. Recriar player
            Log.d(TAG, "Hard recovery: Recriando player...")
            ExoPlayerPool.recreateMainPlayer(context)
            delay(500)
            
            // 3. Reinicializar renderer
            Log.d(TAG, "Hard recovery: Reinicializando renderer...")
            renderer.initializePlayer()
            delay(500)
            
            // 4. Recarregar mídia
            Log.d(TAG, "Hard recovery: Recarregando mídia...")
            // With defaults, this runs after 1500 ms of fixed waits. A false result returns
            // immediately, without the stabilization delay or onMediaReloaded.
            val reloadSuccess = reloadMediaCallback()
            
            if (!reloadSuccess) {
                return RecoveryResult(
                    false, 
                    RecoveryLevel.HARD, 
                    "Failed to reload media"
                )
            }

            // Notificar que a mídia foi recarregada
            onMediaReloaded()

            // 5. Aguardar estabilização
            delay(recoveryDelayMs)
            
            // 6. Verificar reprodução e frame renderizado (detectar tela preta)
            val player = renderer.getPlayer()
            // A null player after reinitialization counts as not playing.
            val isPlaying = player?.isPlaying == true
            val isFrameRendered = isFrameRenderedProvider()

            when {
                isPlaying && isFrameRendered -> RecoveryResult(
                    true, 
                    RecoveryLevel.HARD, 
                    "Hard recovery successful"
                )
                isPlaying && !isFrameRendered -> RecoveryResult(
                    false,
                    RecoveryLevel.HARD,
                    "Player playing but no frame rendered (tela preta)"
                )
                else -> RecoveryResult(
                    false, 
                    RecoveryLevel.HARD, 
                    "Player not playing after hard recovery"
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e  // cancelada: não é falha de recuperação
            Log.e(TAG, "Erro na hard recovery", e)
            RecoveryResult(false, RecoveryLevel.HARD, "Exception: ${e.message}")
        }
    }
    
    /**
     * Recuperação final: reinicia a aplicação inteira
     */
    private fun attemptAppRestart(): RecoveryResult {
        Log.e(TAG, "🔧 Nível 3: Reiniciando aplicativo")
        onRecoveryStarted?.invoke(3)
        
        // Notificar antes do reinício
        onAppRestart?.invoke()
        
        return try {
                // Agendar reinício com atraso de 1s
                mainHandler.postDelayed({
                    restartApp()
                }, 1000)
                
                // Success here means only that the restart was posted, not that it ran.
                RecoveryResult(
                    true, 
                    RecoveryLevel.RESTART, 
                    "App restart scheduled"
                )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao agendar reinício", e)
            RecoveryResult(
                false, 
                RecoveryLevel.RESTART, 
                "Failed to restart: ${e.message}"
            )
        }
    }
    
    /**
     * Log de encerramento esperado para distinguir de crash real.
     */
    private fun logExpectedTermination(reason: String) {
        try {
            val diagDir = File(context.filesDir, "diagnostics")
            if (!diagDir.exists()) {
                diagDir.mkdirs()
            }
            
            val terminationFile = File(diagDir, "expected_termination.txt")
            
            // Locale.US keeps the timestamp digits and format the same on every device locale.
            val content = "Reason: $reason\nTimestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}"
            
            // writeText overwrites the file, so it keeps only the most recent reason and
            // timestamp.
            terminationFile.writeText(content)
            Log.i(TAG, "📝 Expected termination logged: $reason")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log expected termination", e)
        }
    }

    
    /**
     * Reinicia o app agendando o relaunch e matando o processo atual.
     */
    private fun restartApp() {
        try {
            Log.w(TAG, "🔄 Reiniciando aplicativo...")
            
            // Log de encerramento ESPERADO (para distinguir de crash real)
            logExpectedTermination("Watchdog/Recovery restart")
            
                // Obter intent da launcher activity para garantir reinício da Activity principal
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                if (launchIntent != null) {
                    // NEW_TASK is required to start an activity from a non-Activity context.
                    // CLEAR_TASK replaces the old task instead of stacking on it.
                    launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    val scheduled = scheduleRelaunchViaAlarm(launchIntent)
                    // startActivity is tried only when no alarm could be set, and then the process
                    // is killed right after it.
                    if (!scheduled) {
                        // Fallback se alarme falhar
                        try { context.startActivity(launchIntent) } catch (e: Exception) {
                            Log.e(TAG, "startActivity fallback falhou", e)
                        }
                    }
                    // The process is killed on both branches. A relaunch happens only through the
                    // alarm or the startActivity fallback.
                    Process.killProcess(Process.myPid())
                } else {
                    Log.e(TAG, "Não foi possível obter intent de launch")
                    Process.killProcess(Process.myPid())
                }

        } catch (e: Exception) {
            // Any exception above ends the process through System.exit(0) instead of leaving a
            // half-restarted app running.
            Log.e(TAG, "Erro fatal ao reiniciar", e)
            // Apenas encerrar o processo
            System.exit(0)
        }
    }

    /**
     * Agenda relaunch via AlarmManager (janela curta) antes de matar processo.
     */
    private fun scheduleRelaunchViaAlarm(launchIntent: Intent): Boolean {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? android.app.AlarmManager
                ?: return false

            // Opt-in para relaxar restrição de background activity start (Android 14+)
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    val options = ActivityOptions.makeBasic()
                    // Android 15 adds the creator-side setter, and the older setter is deprecated
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        // Android 15: usar API preferencial
                        options.setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        options.setPendingIntentBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    }
                    // A fixed request code with FLAG_UPDATE_CURRENT makes repeated restarts reuse
                    // one PendingIntent instead of creating new ones. FLAG_IMMUTABLE satisfies the
                    // mutability flag Android 12+ demands.
                    PendingIntent.getActivity(
                        context,
                        4101, // requestCode estável
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        options.toBundle()
                    )
                } catch (e: Exception) {
                    // If setting the options throws, a plain PendingIntent is still scheduled,
                    // without the background-start opt-in.
                    Log.w(TAG, "BAL opt-in falhou, usando PendingIntent simples: ${e.message}")
                    PendingIntent.getActivity(
                        context,
                        4101,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            } else {
                PendingIntent.getActivity(
                    context,
                    4101,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // Elapsed realtime is unaffected by wall-clock changes. The 700 ms gives the kill time
            // to happen before the alarm fires.
            val triggerAt = android.os.SystemClock.elapsedRealtime() + 700 // 700ms janela
            try {
                // Without exact-alarm permission on Android 12+, an inexact alarm is used, and the
                // relaunch may come later than 700 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                }
            } catch (se: SecurityException) {
                // Fallback inexato
                alarmManager.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
            }
            Log.i(TAG, "⏰ Relaunch agendado via AlarmManager (+700ms) antes do kill")
            // True means the alarm was registered, not that the app was relaunched.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao agendar relaunch via AlarmManager", e)
            return false
        }
    }
    
    /**
     * Reseta o contador de falhas (chamar após reprodução estável).
     * Usado quando o player volta a funcionar normalmente.
     */
    fun resetFailureCount() {
        // After a reset, the next attemptRecovery starts again at soft recovery.
        if (consecutiveFailures > 0) {
            Log.d(TAG, "Resetando contador de falhas (era: $consecutiveFailures)")
            consecutiveFailures = 0
        }
    }
    
    /**
     * RECUPERAÇÃO COM SOFTWARE DECODER
     * 
     * Estratégia:
     * - Recria player com decoder de software
     * - Recarrega mídia imediatamente
     * - Observa por frame renderizado em 4s
     * - Se frame renderiza = sucesso e zera o contador de falhas
     */
    suspend fun recoverWithSoftwareDecoder(
        renderer: MediaRenderer,
        reloadMediaCallback: suspend () -> Boolean,
        isFrameRenderedProvider: () -> Boolean,
        onMediaReloaded: () -> Unit = {}
    ): Boolean {
        // This path neither checks isRecovering nor increments the counter, and a failure does not
        // invoke onRecoveryFailed.
        Log.w(TAG, "🐢 Recovery por SOFTWARE: recriando player com decoder de software")
        // Reports level 2 to listeners, the same as hard recovery.
        onRecoveryStarted?.invoke(2)
        
        return try {
            // 1. Liberar player atual
            renderer.releasePlayer()
            delay(500)
            
            // 2. Recriar player COM software decoder
            ExoPlayerPool.recreateMainPlayer(context, preferSoftware = true)
            delay(500)
            
            // 3. Reinicializar renderer
            renderer.initializePlayer()
            delay(500)
            
            // 4. Recarregar mídia
            val reloadSuccess = reloadMediaCallback()
            if (!reloadSuccess) {
                Log.e(TAG, "Recovery por software: falha ao recarregar mídia")
                return false
            }
            
            // 5. Notificar que a mídia foi recarregada
            onMediaReloaded()
            
            // 6. Aguardar 4s antes de verificar frame renderizado
            delay(4000)
            
            val player = renderer.getPlayer()
            val success = player != null && player.isPlaying && isFrameRenderedProvider()
            
            if (success) {
                // Success clears the counter, so a later attemptRecovery starts again at soft
                // recovery.
                consecutiveFailures = 0
                onRecoverySuccess?.invoke(2)
                Log.i(TAG, "✅ Recovery por software bem-sucedido (frame renderado)")
            } else {
                Log.e(TAG, "❌ Recovery por software falhou (ainda sem frame)")
            }
            
            success
        } catch (e: Exception) {
            if (e is CancellationException) throw e  // cancelada: não é falha de recuperação
            Log.e(TAG, "Erro na recovery por software", e)
            false
        }
    }
    
    /**
     * Força um restart completo do app via AlarmManager.
     */
    fun forceRestart(reason: String) {
        Log.w(TAG, "🔄 forceRestart solicitado: $reason")
        onAppRestart?.invoke()
        // Runs restartApp directly on the calling thread, without the 1 s delay and without
        // involving the failure counter.
        restartApp()
    }
    
    /**
     * Níveis de recuperação por agressividade
     */
    enum class RecoveryLevel {
        SOFT,      // Pause + Seek + Resume
        HARD,      // Recriar player via ExoPlayerPool
        RESTART    // Reiniciar app
    }
    
    /**
     * Resultado de uma tentativa de recuperação
     */
    data class RecoveryResult(
        val success: Boolean,
        val level: RecoveryLevel,
        val message: String
    )
}
