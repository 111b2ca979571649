/*
 * Logs ExoPlayer analytics events: video input format changes, decoder initialization and reuse,
 * dropped-frame rates, end-of-session drop percentages, audio decoder setup and player errors. The
 * video decoder counters, init timings and last decoder name live in the companion object. Every
 * listener instance adds to the same figures, which other code can read but only this class can
 * write. Slow video decoder inits are also sent to RemoteLogger, throttled by a shared timestamp.
 * A per-second drop rate above the threshold is passed to the optional onHighDropRate callback.
 */
package com.selronix.player.playback

import android.os.SystemClock
import android.util.Log

import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener

import com.selronix.player.monitoring.RemoteLogger

/**
 * AnalyticsListener do ExoPlayer com logs de formato, decoder, drops de frames e erros.
 */
@UnstableApi
class VideoAnalyticsListener(
    private val tag: String = "VideoAnalytics",
    private val onHighDropRate: ((Float) -> Unit)? = null
) : AnalyticsListener {

    companion object {
        // Taxa de drop considerada crítica (fps)
        private const val DROP_RATE_THRESHOLD = 2.0f

        // Tempo mínimo que um init de decoder demora pra ser considerado lento pro
        // painel remoto.
        private const val SLOW_INIT_MS = 1500L

        // Limita a 1 log de init-lento a cada 10min.
        private const val SLOW_INIT_LOG_INTERVAL_MS = 600_000L

        // Estatísticas globais de decoder, compartilhadas entre instâncias.

        @Volatile var decoderInits: Int = 0
            private set

        /**
         * Counts only evaluations whose result is one of the three YES values; NO and any other
         * result leave it unchanged.
         */
        @Volatile var decoderReuses: Int = 0
            private set

        @Volatile var lastInitMs: Long = 0L
            private set

        /**
         * Sum of every video decoder init duration, so dividing by decoderInits gives the average:
         * inits of 200 ms and 1800 ms give 2000 / 2 = 1000 ms.
         */
        @Volatile var totalInitMs: Long = 0L
            private set

        @Volatile var lastDecoderName: String = ""
            private set

        // Throttle pra não floodar o painel remoto com inits lentos repetidos.
        @Volatile private var lastSlowInitLogAt: Long = 0L
    }
    
    // ─────────────────────────────────────────────────────────────
    // Eventos de Vídeo
    // ─────────────────────────────────────────────────────────────
    
    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        val info = buildString {
            append("📹 Formato: ")
            // A null codecs string is logged as unknown.
            append(format.codecs ?: "unknown")
            append(", ${format.width}x${format.height}")
            append(" @ ${format.frameRate}fps")
            // Integer division truncates, so a bitrate of 2500999 is shown as 2500kbps.
            append(", ${format.bitrate / 1000}kbps")
        }
        Log.d(tag, info)
        
        // Reuse is only logged and counted when the player supplies an evaluation.
        decoderReuseEvaluation?.let { eval ->
            val reuse = when (eval.result) {
                DecoderReuseEvaluation.REUSE_RESULT_NO -> "NO"
                DecoderReuseEvaluation.REUSE_RESULT_YES_WITH_FLUSH,
                DecoderReuseEvaluation.REUSE_RESULT_YES_WITH_RECONFIGURATION,
                DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION -> {
                    decoderReuses++
                    "YES"
                }
                else -> "UNKNOWN"
            }
            Log.d(tag, "   Decoder reuse: $reuse")
        }
    }
    
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Names containing OMX.google or c2.android, in any case, are tagged SW and every other
        // name HW; the tag only changes the log line.
        val decoderType = if (decoderName.contains("OMX.google", ignoreCase = true) || 
                              decoderName.contains("c2.android", ignoreCase = true)) {
            "SW"
        } else {
            "HW"
        }
        Log.d(tag, "✅ Decoder inicializado: $decoderName [$decoderType] (init: ${initializationDurationMs}ms)")
        // The counter is raised before the remote message is built, so the message carries this
        // init's own number.
        decoderInits++
        lastInitMs = initializationDurationMs
        totalInitMs += initializationDurationMs
        lastDecoderName = decoderName

        // Registra decoder lento no painel remoto, no máximo uma vez por intervalo.
        if (initializationDurationMs >= SLOW_INIT_MS) {
            val nowMs = SystemClock.elapsedRealtime()
            // The timestamp is shared by all instances. A slow init at 700000 ms uptime is sent
            // and stored, one at 1200000 ms is skipped because only 500000 ms have passed, and one
            // at 1300000 ms is sent again.
            if (nowMs - lastSlowInitLogAt >= SLOW_INIT_LOG_INTERVAL_MS) {
                lastSlowInitLogAt = nowMs
                RemoteLogger.log(
                    "warning",
                    "decoder",
                    "Decoder init lento: ${initializationDurationMs}ms " +
                        "($decoderName) — possível degradação do vdec do aparelho " +
                        "(init #$decoderInits)",
                )
            }
        }
    }
    
    override fun onVideoDisabled(
        eventTime: AnalyticsListener.EventTime,
        decoderCounters: DecoderCounters
    ) {
        val drops = decoderCounters.droppedBufferCount
        val rendered = decoderCounters.renderedOutputBufferCount
        // Drop percentage is taken over dropped plus rendered buffers: 5 dropped and 995 rendered
        // give 0.50%. A zero total skips the log and avoids dividing by zero.
        val total = drops + rendered
        
        if (total > 0) {
            val dropRate = (drops.toFloat() / total) * 100
            Log.d(tag, "📊 Sessão finalizada: $rendered rendered, $drops dropped (${String.format("%.2f", dropRate)}%)")
        }
    }
    
    // ─────────────────────────────────────────────────────────────
    // Eventos de Drop de Frames (MAIS IMPORTANTE)
    // ─────────────────────────────────────────────────────────────
    
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        // A non-positive interval is ignored so the rate below never divides by zero.
        if (elapsedMs <= 0) return
        
        // For example, 6 frames over 2000 ms give 3.0 per second. That is strictly above 2.0, so
        // it warns and calls the callback. 3 frames over 2000 ms give 1.5, which only reaches the
        // debug log.
        val dropsPerSecond = droppedFrames / (elapsedMs / 1000f)
        
        if (dropsPerSecond > DROP_RATE_THRESHOLD) {
            Log.w(tag, "⚠️ Alto drop rate: ${String.format("%.2f", dropsPerSecond)} fps " +
                      "($droppedFrames frames em ${elapsedMs}ms)")
            onHighDropRate?.invoke(dropsPerSecond)
        } else if (droppedFrames > 0) {
            Log.d(tag, "📉 Dropped frames: $droppedFrames (rate: ${String.format("%.2f", dropsPerSecond)} fps)")
        }
    }
    
    // ─────────────────────────────────────────────────────────────
    // Eventos de Áudio
    // ─────────────────────────────────────────────────────────────
    
    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Audio decoder inits are only logged and do not touch the shared decoder counters.
        Log.d(tag, "🔊 Audio decoder: $decoderName (init: ${initializationDurationMs}ms)")
    }
    
    // ─────────────────────────────────────────────────────────────
    // Eventos de Player
    // ─────────────────────────────────────────────────────────────
    
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        // Logs the error code name with the message; the error is not rethrown or otherwise
        // handled here.
        Log.e(tag, "❌ Player error: ${error.errorCodeName} - ${error.message}")
    }
}
