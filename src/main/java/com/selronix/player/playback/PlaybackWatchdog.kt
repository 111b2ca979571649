package com.selronix.player.playback

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 🐕 Watchdog de Reprodução de Vídeo
 * 
 * Monitora a reprodução do ExoPlayer e detecta quando o vídeo trava/congela.
 * Quando detecta um travamento prolongado (threshold configurável), 
 * notifica através dos callbacks.
 * 
 * @param checkIntervalMs Intervalo entre verificações de saúde (padrão: 5000ms = 5s)
 * @param freezeThresholdMs Tempo máximo sem progresso antes de considerar freeze (padrão: 30000ms = 30s)
 * @param maxBufferingTimeMs Tempo máximo em buffering antes de notificar timeout (padrão: 60000ms = 60s)
 */
class PlaybackWatchdog(
    private val checkIntervalMs: Long = 5000L,
    private val freezeThresholdMs: Long = 30000L,
    private val maxBufferingTimeMs: Long = 60000L
) {
    
    companion object {
        private const val TAG = "PlaybackWatchdog"
    }
    
    // Callbacks
    var onFreezeDetected: (() -> Unit)? = null
    var onBufferingTimeout: (() -> Unit)? = null
    var onBlackScreenDetected: (() -> Unit)? = null // Tela preta: som ok, vídeo não
    var onHealthy: (() -> Unit)? = null // Quando o player volta a ficar saudável
    
    // Estado interno
    private var player: ExoPlayer? = null
    private var monitorJob: Job? = null
    private var isMonitoring = false
    
    // Tracking de posição
    private var lastPosition: Long = -1L
    private var lastPositionChangeTime: Long = 0L
    
    // Tracking de buffering
    private var bufferingStartTime: Long = 0L
    private var isBuffering = false

    
    // Handler na main thread
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Detecção de tela preta (som rodando, vídeo não)
    // Threshold base: 6s, escalado com tamanho do arquivo.
    // Teto absoluto: 20s.
    private val BLACK_SCREEN_BASE_THRESHOLD_MS = 6000L  // Mínimo sempre 6s
    private val BLACK_SCREEN_MAX_THRESHOLD_MS  = 20000L  // Teto absoluto
    private var blackScreenThresholdMs = BLACK_SCREEN_BASE_THRESHOLD_MS

    private var readyStateStartTime: Long = 0L // Quando entrou em STATE_READY sem renderizar frame

    // Listener para detectar primeiro frame renderizado
    private var frameListener: Player.Listener? = null
    private var hasRenderedFirstFrame = false

    
    /**
     * Inicia o monitoramento do player.
     */
    fun startMonitoring(exoPlayer: ExoPlayer, scope: CoroutineScope) {
        // isMonitoring can stay true after the scope is cancelled, which kills the job. A dead job
        // is torn down and restarted instead of being ignored.
        if (isMonitoring) {
            val jobStillActive = monitorJob?.isActive == true
            
            if (jobStillActive) {
                Log.d(TAG, "Watchdog já está monitorando. Ignorando chamada duplicada.")
                return
            }
            
            // O job morreu (provavelmente cancelamento do scope). Re-armar automaticamente.
            Log.w(TAG, "Watchdog marcado como ativo mas o job morreu (scope cancelado). Re-armando.")
            stopMonitoring()
        }
        
        player = exoPlayer
        isMonitoring = true
        resetState()
        
        // Listener para detectar primeiro frame renderizado (tela preta)
        // Remover listener anterior para evitar duplicação em re-chamadas
        frameListener?.let { exoPlayer.removeListener(it) }
        frameListener = object : androidx.media3.common.Player.Listener {
            override fun onRenderedFirstFrame() {
                hasRenderedFirstFrame = true
                readyStateStartTime = 0L  // Frame renderizado, resetar o timer de tela preta
            }
        }
        exoPlayer.addListener(frameListener!!)
        
        Log.i(TAG, "🐕 Watchdog iniciado - Check: ${checkIntervalMs}ms, Freeze threshold: ${freezeThresholdMs}ms")
        
        // The delay comes first, so the first check runs checkIntervalMs after start. ExoPlayer
        // reads here rely on the main thread being the player's application thread.
        monitorJob = scope.launch(Dispatchers.Main) {
            while (isActive && isMonitoring) {
                delay(checkIntervalMs)
                checkPlaybackHealth()
            }
        }
    }
    
    private var isVideoContent: Boolean = true

    /**
     * Atualiza o comportamento do watchdog com base no tipo de mídia.
     * - Para vídeos: monitora tela preta com threshold escalado pelo tamanho do arquivo.
     * - Para outros tipos: desabilita as verificações de saúde.
     * @param mediaType "video" ou "audio"
     * @param sizeBytes tamanho do arquivo em bytes (0 = desconhecido, usa base threshold)
     */
    fun onMediaChanged(mediaType: String = "video", sizeBytes: Long = 0L) {
        // Any value other than exactly "video" turns off every check, buffering timeout included.
        isVideoContent = (mediaType == "video")
        // Threshold escalado: +1s a cada 8MB inteiros, limitado ao teto.
        val sizeMB = if (sizeBytes > 0) sizeBytes / (1024 * 1024) else 0L
        // Adds 1 s per whole 8 MiB, capped at the ceiling. A 100 MiB file gives 6000 + 12 × 1000 =
        // 18000 ms, a 200 MiB file gives 31000 ms, capped to 20000. A size of zero or below keeps
        // the 6000 ms base.
        blackScreenThresholdMs = (BLACK_SCREEN_BASE_THRESHOLD_MS + (sizeMB / 8) * 1000)
            .coerceAtMost(BLACK_SCREEN_MAX_THRESHOLD_MS)
        resetState()
        android.util.Log.d(TAG, "Watchdog: Nova mídia ($mediaType, ${sizeBytes / 1024}KB), janela tela-preta=${blackScreenThresholdMs}ms")
    }
    
    /**
     * Reseta o estado de monitoramento (pausa).
     */
    fun pause() {
        // Keeps hasRenderedFirstFrame so that resuming video already on screen is not reported as
        // a black screen.
        resetState(clearFrameState = false)
        Log.d(TAG, "Watchdog pausado temporariamente")
    }
    
    /**
     * Atualiza a referência ao player atual sem reiniciar a coroutine de monitoramento.
     */
    fun rebindPlayer(exoPlayer: ExoPlayer) {
        if (!isMonitoring) return
        if (player === exoPlayer) return

        frameListener?.let { player?.removeListener(it) }

        frameListener = object : androidx.media3.common.Player.Listener {
            override fun onRenderedFirstFrame() {
                hasRenderedFirstFrame = true
                readyStateStartTime = 0L
            }
        }

        player = exoPlayer
        exoPlayer.addListener(frameListener!!)
        // The new player has not rendered anything yet, so the frame flag is cleared too.
        resetState()
        Log.i(TAG, "🐕 Watchdog re-vinculado ao player atual")
    }

    /**
     * Retoma o monitoramento após pausa.
     */
    fun resume() {
        resetState(clearFrameState = false)
        Log.d(TAG, "Watchdog retomado")
    }
    
    /**
     * Para o monitoramento completamente.
     */
    fun stopMonitoring() {
        if (!isMonitoring) return
        
        isMonitoring = false
        monitorJob?.cancel()
        monitorJob = null
        frameListener?.let { player?.removeListener(it) }
        frameListener = null
        player = null
        resetState()
        
        Log.i(TAG, "🐕 Watchdog parado")
    }

    

    
    /**
     * Verifica a saúde do playback.
     */
    private fun checkPlaybackHealth() {
        val p = player ?: return
        if (!isVideoContent) return // Só monitora conteúdo de vídeo
        
        try {
            // elapsedRealtime is monotonic, so wall-clock changes cannot fake or hide a stall.
            val currentTime = SystemClock.elapsedRealtime()
            val playbackState = p.playbackState
            val playWhenReady = p.playWhenReady
            val currentPosition = p.currentPosition
            val duration = p.duration
            
            android.util.Log.v(TAG, "Check: state=$playbackState, playWhenReady=$playWhenReady, pos=$currentPosition, duration=$duration")
            
            // Verificar estado de buffering
            if (playbackState == Player.STATE_BUFFERING) {
                // Buffering returns before the black-screen check and leaves readyStateStartTime
                // as it is.
                handleBufferingState(currentTime)
                return
            }
            
            // DETECÇÃO DE TELA PRETA
            // Se o player está em STATE_READY com playWhenReady=true e NENHUM frame foi renderizado
            // por mais de blackScreenThresholdMs, considera tela preta (som toca, vídeo não)
            if (playbackState == Player.STATE_READY && playWhenReady && !hasRenderedFirstFrame) {
                // The first sighting only starts the timer. With 5 s checks and a 6 s window,
                // detection lands on the third check, about 10 s after READY was first seen.
                if (readyStateStartTime == 0L) {
                    // Primeira vez detectando STATE_READY sem frame — iniciar cronômetro
                    readyStateStartTime = currentTime
                } else {
                    val readyDuration = currentTime - readyStateStartTime
                    if (readyDuration >= blackScreenThresholdMs) {
                        android.util.Log.e(TAG, "🚨 BLACK SCREEN DETECTED! STATE_READY for ${readyDuration}ms but no frame rendered")
                        // Clearing the start makes the next check re-arm the timer, so it can fire
                        // again after another full window if still no frame appears.
                        readyStateStartTime = 0L // Resetar para não disparar novamente
                        // Sem callback de tela preta, usa o de freeze
                        onBlackScreenDetected?.invoke() ?: onFreezeDetected?.invoke()
                        return
                    }
                }
            }
            
            // Player não está tocando normalmente
            if (playbackState != Player.STATE_READY || !playWhenReady) {
                // Pause, idle and ended drop the position baseline, so time spent stopped never
                // counts as a freeze. The frame flag is kept.
                resetState(clearFrameState = false)
                return
            }
            
            // Reset buffering state
            isBuffering = false
            bufferingStartTime = 0L
            
            // Se perto do fim, resetar
            if (duration > 0 && currentPosition >= duration - 500) {
                resetState(clearFrameState = false)
                return
            }
            
            // Verificar se a posição mudou
            if (lastPosition < 0) {
                lastPosition = currentPosition
                lastPositionChangeTime = currentTime
                return
            }
            
            if (currentPosition != lastPosition) {
                lastPosition = currentPosition
                lastPositionChangeTime = currentTime
                onHealthy?.invoke() // Notificar que o stream está rodando normal
            } else {
                // POSIÇÃO TRAVADA!
                val freezeDuration = currentTime - lastPositionChangeTime
                
                if (freezeDuration >= freezeThresholdMs) {
                    Log.e(TAG, "🚨 FREEZE DETECTADO! Posição travada em $currentPosition por ${freezeDuration}ms")
                    Log.e(TAG, "   Estado: playbackState=$playbackState, playWhenReady=$playWhenReady")
                    Log.e(TAG, "   Duration: $duration, IsPlaying: ${p.isPlaying}")
                    
                    // Reset before notifying, so the next check starts a fresh 30 s window instead
                    // of firing again at once.
                    resetState(clearFrameState = false)
                    onFreezeDetected?.invoke()
                } else {
                    Log.w(TAG, "⚠️ Posição estagnada há ${freezeDuration}ms (threshold: ${freezeThresholdMs}ms)")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao verificar saúde do player", e)
        }
    }
    
    /**
     * Lida com o estado de buffering.
     */
    private fun handleBufferingState(currentTime: Long) {
        if (!isBuffering) {
            isBuffering = true
            bufferingStartTime = currentTime
            Log.d(TAG, "Player entrou em buffering")
        } else {
            val bufferingDuration = currentTime - bufferingStartTime
            
            if (bufferingDuration >= maxBufferingTimeMs) {
                Log.e(TAG, "🚨 BUFFERING TIMEOUT! Em buffering há ${bufferingDuration}ms")
                // Clearing here makes the next buffering check restart the timer rather than
                // repeat the timeout every interval.
                isBuffering = false
                bufferingStartTime = 0L
                onBufferingTimeout?.invoke()
            } else {
                Log.d(TAG, "Buffering em progresso: ${bufferingDuration}ms / ${maxBufferingTimeMs}ms")
            }
        }
    }
    
    /**
     * Reseta o estado interno.
     */
    private fun resetState(clearFrameState: Boolean = true) {
        lastPosition = -1L
        // Stall time is measured from the reset, not from the last real movement.
        lastPositionChangeTime = SystemClock.elapsedRealtime()
        isBuffering = false
        bufferingStartTime = 0L
        readyStateStartTime = 0L // Reseta o detector de tela preta
        if (clearFrameState) {
            hasRenderedFirstFrame = false
        }
    }
    
    /**
     * Verifica se o watchdog está monitorando ativamente.
     */
    fun isActivelyMonitoring(): Boolean {
        // Both flags are needed because the job can die while isMonitoring is still true.
        return isMonitoring && monitorJob?.isActive == true
    }

    fun hasRenderedFirstFrameNow(): Boolean {
        return hasRenderedFirstFrame
    }

    fun isMonitoringVideoContent(): Boolean {
        return isVideoContent
    }
}
