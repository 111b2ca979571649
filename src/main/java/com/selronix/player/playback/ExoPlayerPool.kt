/*
 * A process-wide singleton that keeps one main ExoPlayer and a map of per-area ExoPlayers keyed by
 * area id. Each player's load control is sized by whether the device reports itself as low-RAM.
 * Players are built lazily by getMainPlayer and getAreaPlayer and then reused until
 * releaseMainPlayer, recreateMainPlayer, releaseAreaPlayer or releaseAll drops them. A hardware
 * decoder budget is detected on first need and cached. Creating an area player past that budget
 * only logs a warning and never refuses. Every public method is @Synchronized on the object, and
 * the private helpers are reached only from those methods, so all shared state is touched under
 * one lock.
 */
package com.selronix.player.playback

import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

/**
 * Pool de ExoPlayers para o player principal e para as áreas de layout
 * 
 * Otimizações:
 * - Buffers menores para áreas de layout (economia de RAM)
 * - Buffer maior para main player
 * - Detecção de capacidade do dispositivo
 * - Listener de performance
 */
object ExoPlayerPool {
    
    private const val TAG = "ExoPlayerPool"
    
    /**
     * Null until getMainPlayer or recreateMainPlayer builds a player; each release path sets it
     * back to null.
     */
    private var mainPlayer: ExoPlayer? = null
    /**
     * getOrPut makes repeated calls with the same area id return the same instance until that id
     * is released.
     */
    private val areaPlayers = mutableMapOf<String, ExoPlayer>()
    /**
     * -1 means not yet detected. Once detectMaxDecoders runs, this holds a hardware count from 1
     * to 4 or a fallback of 2 or 3, and it is never reset, not even by releaseAll.
     */
    private var maxSimultaneousDecoders: Int = -1
    
    // Listener para performance
    private val analyticsListener = VideoAnalyticsListener("ExoPlayerPool") { dropRate ->
        android.util.Log.w(TAG, "⚠️ Pool: Alto drop rate detectado: $dropRate fps")
    }
    
    /**
     * Area players keep short buffers. Because time thresholds are prioritized over the byte
     * target, the millisecond limits win when they conflict with the 1 MB or 2 MB target, so a
     * high-bitrate stream can exceed the byte figure.
     */
    private fun createAreaPlayerLoadControl(context: android.content.Context): DefaultLoadControl {
        val isLowRam = isLowRamDevice(context)
        return if (isLowRam) {
            // Dispositivos fracos: buffers pequenos
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    1_000,  // min buffer 1s
                    3_000,  // max buffer 3s
                    300,    // bufferForPlayback 300ms
                    500     // bufferForPlaybackAfterRebuffer 500ms
                )
                .setTargetBufferBytes(1024 * 1024) // 1MB por área
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        } else {
            // Dispositivos bons: buffers médios
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_000,  // min buffer 2s
                    5_000,  // max buffer 5s
                    500,    // bufferForPlayback 500ms
                    1_000   // bufferForPlaybackAfterRebuffer 1s
                )
                .setTargetBufferBytes(2 * 1024 * 1024) // 2MB por área
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
    }
    
    /**
     * The low-RAM main player uses exactly the same buffer figures as an area player on a normal
     * device. Only the normal-device main player gets the 5 to 15 second range.
     */
    private fun createMainPlayerLoadControl(context: android.content.Context): DefaultLoadControl {
        val isLowRam = isLowRamDevice(context)
        
        return if (isLowRam) {
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_000,  // min buffer 2s
                    5_000,  // max buffer 5s
                    500,    // bufferForPlayback 500ms
                    1_000   // bufferForPlaybackAfterRebuffer 1s
                )
                .setTargetBufferBytes(2 * 1024 * 1024) // 2MB
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        } else {
            // Dispositivos bons: buffers maiores
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    5_000,   // min buffer 5s
                    15_000,  // max buffer 15s
                    1_000,   // bufferForPlayback 1s
                    2_000    // bufferForPlaybackAfterRebuffer 2s
                )
                .setTargetBufferBytes(5 * 1024 * 1024) // 5MB
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
    }
    
    /**
     * Decoder fallback lets the renderer try another decoder when initialization of the first one
     * fails. Extension renderers are disabled, so only platform MediaCodec decoders are used.
     */
    private fun createPlayer(
        context: android.content.Context, 
        isMainPlayer: Boolean,
        preferSoftware: Boolean = false
    ): ExoPlayer {
        // Configuração do RenderersFactory
        val renderersFactory = DefaultRenderersFactory(context)
            // Sem renderers de extensão
            .setExtensionRendererMode(
                androidx.media3.exoplayer.DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            )
            .setEnableDecoderFallback(true)
        
        // Em modo software, prioriza decoders de software
        if (preferSoftware) {
            // The selector takes the default decoder list and stable-sorts it with software-only
            // entries first, since true sorts above false when descending. Order within each group
            // stays as the default gave it, so [hwA, swB, hwC] becomes [swB, hwA, hwC].
            renderersFactory.setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                val allDecoders = androidx.media3.exoplayer.mediacodec.MediaCodecSelector.DEFAULT.let { delegate ->
                    delegate.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                }
                // Software first: ordena por softwareOnly (software decoders primeiro)
                allDecoders.sortedByDescending { it.softwareOnly }
            }
            android.util.Log.w(TAG, "🐢 createPlayer: preferindo decoders de SOFTWARE (último recurso anti-tela-preta)")
        }
        
        // The isMainPlayer flag is the only thing that chooses between the two buffer profiles.
        val loadControl = if (isMainPlayer) {
            createMainPlayerLoadControl(context)
        } else {
            createAreaPlayerLoadControl(context)
        }
        
        val player = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .build()
            
        // The same listener instance is attached to every player this pool creates, so drop-rate
        // warnings from all of them arrive through one callback.
        player.addAnalyticsListener(analyticsListener)
        return player
    }
    
    /**
     * Detecta número máximo de decoders HW usando MediaCodecList
     */
    private fun detectMaxDecoders(context: android.content.Context): Int {
        // The scan looks for the first decoder that supports video/avc and whose name does not
        // match the listed software patterns. It returns that decoder's reported instance limit,
        // and any exception during the scan falls through to the fallback.
        try {
            val codecList = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
            val codecInfos = codecList.codecInfos
            
            for (codecInfo in codecInfos) {
                if (codecInfo.isEncoder) continue
                
                for (type in codecInfo.supportedTypes) {
                    if (type.equals("video/avc", ignoreCase = true)) {
                        val name = codecInfo.name.lowercase()
                        
                        // Ignora software decoders conhecidos
                        if (name.contains("omx.google") || 
                            name.contains("c2.android") ||
                            name.contains("omx.sec.avc.sw")) {
                            // This break leaves only the inner type loop, so the outer loop moves
                            // on to the next codec instead of giving up.
                            break
                        }
                        
                        try {
                            val capabilities = codecInfo.getCapabilitiesForType("video/avc")
                            val maxInstances = capabilities.maxSupportedInstances
                            
                            if (maxInstances > 0) {
                                // The reported limit is capped at 4, so a decoder that reports 16
                                // instances yields 4.
                                val result = maxInstances.coerceAtMost(4)
                                android.util.Log.i(TAG, "🔍 Decoder HW: ${codecInfo.name} | maxInstances reportado: $maxInstances | usando: $result")
                                return result
                            }
                        } catch (e: Exception) {
                            android.util.Log.w(TAG, "Erro ao consultar capabilities de ${codecInfo.name}", e)
                        }
                        
                        android.util.Log.i(TAG, "🔍 Decoder HW: ${codecInfo.name} | maxInstances: desconhecido")
                        // When the limit is zero or the query threw, the scan continues with later
                        // codecs rather than going straight to the fallback.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erro ao detectar decoders HW", e)
        }
        
        // Fallback: 3 decoders, ou 2 em dispositivos com pouca RAM
        val isLowRam = isLowRamDevice(context)
        // The fallback is reached only when no hardware AVC decoder reported a positive instance
        // count.
        val fallback = if (isLowRam) 2 else 3
        android.util.Log.i(TAG, "🔍 Fallback: maxDecoders = $fallback (lowRam=$isLowRam)")
        return fallback
    }
    
    /**
     * Detecta se o dispositivo tem pouca RAM
     */
    private fun isLowRamDevice(context: android.content.Context): Boolean {
        // The result comes from the platform low-RAM flag, not from the measured memory size.
        val activityManager = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) 
            as android.app.ActivityManager
        return activityManager.isLowRamDevice
    }
    
    /**
     * Loga diagnóstico completo de capacidades do dispositivo
     */
    private fun logDeviceCapabilities(context: android.content.Context) {
        try {
            val memInfo = android.app.ActivityManager.MemoryInfo()
            val am = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            am.getMemoryInfo(memInfo)
            
            // Integer division turns bytes into whole MB, so 2147483648 bytes becomes 2048.
            val totalRamMb = memInfo.totalMem / (1024 * 1024)
            val availRamMb = memInfo.availMem / (1024 * 1024)
            val isLowRam = am.isLowRamDevice
            
            val info = buildString {
                appendLine("=== Diagnóstico de Capacidade de Vídeo ===")
                appendLine("Dispositivo: ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
                appendLine("Android: ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})")
                appendLine("RAM Total: ${totalRamMb}MB | Disponível: ${availRamMb}MB | LowRam: ${isLowRam}")
                appendLine("Max Decoders Simultâneos: $maxSimultaneousDecoders")
                // This line uses the same formula as getMaxSimultaneousVideoAreas. It runs only
                // after detection, so it never sees the -1 sentinel.
                appendLine("Max Áreas de Vídeo em Layout: ${(maxSimultaneousDecoders - 1).coerceAtLeast(1)}")
                appendLine("")
                appendLine("📋 Especificação recomendada para vídeos INDIVIDUAIS:")
                appendLine("   MP4 | H.264 Main | 1280x720 | 30fps | 3.0Mbps | AAC 128kbps | Keyframe 2s | CFR | yuv420p")
                appendLine("")
                appendLine("📋 Especificação recomendada para vídeos em LAYOUTS:")
                appendLine("   MP4 | H.264 Baseline | 854x480 ou 960x540 | 25-30fps | 1.5-2.0Mbps | AAC 96kbps | Keyframe 2s | CFR | yuv420p")
                appendLine("==========================================")
            }
            
            android.util.Log.i(TAG, info)
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erro ao coletar diagnóstico", e)
        }
    }
    
    /**
     * Obtém ExoPlayer para área específica
     */
    @Synchronized
    fun getAreaPlayer(areaId: String, context: android.content.Context): ExoPlayer {
        // The lambda runs only for an id not already in the map, so the limit check and creation
        // happen once per area.
        return areaPlayers.getOrPut(areaId) {
            // This is the only place that also logs the device diagnostics, so they appear once,
            // on the first new area. A decoder count detected earlier by
            // getMaxSimultaneousVideoAreas skips the log.
            if (maxSimultaneousDecoders == -1) {
                maxSimultaneousDecoders = detectMaxDecoders(context)
                logDeviceCapabilities(context)
            }

            // Counted only for the log message; the main player's presence does not change
            // maxAreas.
            val mainDecoder = if (mainPlayer != null) 1 else 0
            val currentAreaUsage = areaPlayers.size

            // One decoder is reserved for the main player, with a floor of 1. A count of 4 allows
            // 3 areas, and a count of 1 still allows 1. With 3 areas already present and a limit
            // of 3, the warning fires, but the fourth player is still created.
            val maxAreas = (maxSimultaneousDecoders - 1).coerceAtLeast(1) // reserva 1 para main player
            if (currentAreaUsage >= maxAreas) {
                android.util.Log.w(TAG, "⚠️ Limite de decoders HW atingido! " +
                        "Máximo: $maxSimultaneousDecoders (${currentAreaUsage} áreas + $mainDecoder main). " +
                        "Área '$areaId' será criada, mas pode causar falha de decoder no hardware.")
            }

            // getOrPut inserts the new player only after the lambda returns, hence the +1 in the
            // counts.
            createPlayer(context, isMainPlayer = false).also {
                android.util.Log.d(TAG, "✅ Area player created: $areaId (total áreas: ${areaPlayers.size + 1}, " +
                        "decoders ativos: ${areaPlayers.size + 1 + mainDecoder}/$maxSimultaneousDecoders)")
            }
        }
    }
    
    /**
     * Obtém main player para VideoPlayer (buffers maiores)
     */
    @Synchronized
    fun getMainPlayer(context: android.content.Context): ExoPlayer {
        // This always builds with hardware-first decoders; only recreateMainPlayer can ask for
        // software preference.
        return mainPlayer ?: createPlayer(context, isMainPlayer = true).also { 
            mainPlayer = it
            android.util.Log.d(TAG, "✅ Main player created")
        }
    }
    
    /**
     * Retorna o máximo de áreas de vídeo simultâneas suportadas pelo hardware.
     * Reserva 1 decoder para o main player.
     */
    @Synchronized
    fun getMaxSimultaneousVideoAreas(context: android.content.Context): Int {
        // Shares the same cached detection as getAreaPlayer but does not log the diagnostics.
        if (maxSimultaneousDecoders == -1) {
            maxSimultaneousDecoders = detectMaxDecoders(context)
        }
        return (maxSimultaneousDecoders - 1).coerceAtLeast(1)
    }
    
    /**
     * Verifica se o main player está em estado saudável.
     */
    @Synchronized
    fun isMainPlayerHealthy(): Boolean {
        // A missing main player counts as unhealthy.
        val player = mainPlayer ?: return false
        return try {
            // Verifica se o player está em estado válido
            val state = player.playbackState
            // Verifica se tem erro
            if (player.playerError != null) {
                android.util.Log.w(TAG, "Player has error: ${player.playerError?.message}")
                return false
            }
            // IDLE com mídia é suspeito, IDLE sem mídia é válido
            // ENDED, BUFFERING, READY são todos válidos
            when (state) {
                // An idle player with no items is just empty. An idle player that still has items
                // is treated as stalled.
                Player.STATE_IDLE -> {
                    // IDLE é suspeito se deveria estar tocando algo
                    if (player.mediaItemCount > 0) {
                        android.util.Log.w(TAG, "Player is IDLE but has media - unhealthy")
                        return false
                    }
                    true
                }
                Player.STATE_ENDED, Player.STATE_BUFFERING, Player.STATE_READY -> true
                else -> false
            }
        } catch (e: Exception) {
            // Any exception while reading the player's state reports it as unhealthy instead of
            // propagating.
            android.util.Log.e(TAG, "Error checking player health", e)
            false
        }
    }
    
    /**
     * Pausa todos os players
     */
    @Synchronized
    fun pauseAll() {
        // Pausing keeps every player and its media, so resumeAll can continue from the same
        // position.
        mainPlayer?.pause()
        areaPlayers.forEach { (_, player) -> 
            player.pause() 
        }
        android.util.Log.d(TAG, "⏸️ All players paused")
    }
    
    /**
     * Libera main player.
     * Força recriação na próxima chamada a getMainPlayer().
     */
    @Synchronized
    fun releaseMainPlayer() {
        // Stops the player, detaches its surface, media and the shared listener, then releases it.
        // An exception at any step is logged, and the remaining steps are skipped.
        mainPlayer?.let { player ->
            try {
                player.stop()
                player.clearVideoSurface()
                player.clearMediaItems()
                player.removeAnalyticsListener(analyticsListener)
                player.release()
                android.util.Log.d(TAG, "🗑️ Main player released via releaseMainPlayer()")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error in releaseMainPlayer", e)
            }
        }
        // The field is cleared even if release threw, so the next getMainPlayer always builds a
        // fresh player.
        mainPlayer = null
    }
    
    /** Contador de quantas vezes o main player foi recriado */
    private var mainPlayerRecreateCount = 0
    
    /**
     * Recria o main player.
     * Libera o antigo e cria um novo com as configurações otimizadas.
     * 
     * @param preferSoftware Se true, prioriza decoders de software
     */
    @Synchronized
    fun recreateMainPlayer(context: android.content.Context, preferSoftware: Boolean = false): ExoPlayer {
        // The logged count is the value the counter will reach after a successful recreate.
        android.util.Log.w(TAG, "🔄 Recriando main player (contagem: ${mainPlayerRecreateCount + 1}, software=$preferSoftware)")
        val oldPlayer = mainPlayer
        if (oldPlayer != null) {
            try {
                oldPlayer.stop()
                oldPlayer.clearVideoSurface()
                oldPlayer.clearMediaItems()
                oldPlayer.removeAnalyticsListener(analyticsListener)
                oldPlayer.release()
                android.util.Log.d(TAG, "🗑️ Old main player released successfully")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error releasing old main player during recreate", e)
            }
        }
        // The field is cleared before building the new player. If createPlayer throws, mainPlayer
        // stays null and the counter is not incremented.
        mainPlayer = null
        
        // Cria novo player
        val freshPlayer = createPlayer(context, isMainPlayer = true, preferSoftware = preferSoftware)
        mainPlayer = freshPlayer
        mainPlayerRecreateCount++
        android.util.Log.i(TAG, "✅ Main player recreated successfully (total recreates: $mainPlayerRecreateCount)")
        return freshPlayer
    }
    
    /**
     * Resume all players
     */
    @Synchronized
    fun resumeAll() {
        mainPlayer?.let { 
            // Only players in BUFFERING or READY are told to play; idle or ended players are left
            // as they are.
            if (it.playbackState != Player.STATE_IDLE && it.playbackState != Player.STATE_ENDED) {
                it.play()
            }
        }
        areaPlayers.forEach { (_, player) ->
            if (player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED) {
                player.play()
            }
        }
        android.util.Log.d(TAG, "▶️ All players resumed")
    }
    
    /**
     * Libera area player específica
     */
    @Synchronized
    fun releaseAreaPlayer(areaId: String) {
        // The entry is removed from the map first, so the id is forgotten even if release throws.
        // An unknown id does nothing.
        areaPlayers.remove(areaId)?.let { player ->
            try {
                player.stop()
                player.clearMediaItems()
                player.release()
                android.util.Log.d(TAG, "🗑️ Area player released: $areaId")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error releasing area player $areaId", e)
            }
        }
    }
    
    /**
     * Libera todos os players
     */
    @Synchronized
    fun releaseAll() {
        // The cached decoder count and the recreate counter survive this call.
        android.util.Log.d(TAG, "🗑️ Releasing all players...")
        
        // Libera main player
        mainPlayer?.let { player ->
            try {
                player.stop()
                player.clearMediaItems()
                player.release()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error releasing main player", e)
            }
        }
        mainPlayer = null
        
        // Libera todos os area players
        areaPlayers.forEach { (id, player) ->
            try {
                player.stop()
                player.clearMediaItems()
                player.release()
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error releasing area player $id", e)
            }
        }
        // The map is cleared after the loop, because removing entries inside forEach would throw
        // ConcurrentModificationException.
        areaPlayers.clear()
        
        android.util.Log.d(TAG, "✅ All players released")
    }
}
