package com.selronix.player.monitoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Detecta quando o display foi desligado e quando voltou a ligar.
 *
 * Combina três fontes de sinal:
 *
 * 1) [DisplayManager.DisplayListener] → `Display.STATE_OFF` / `STATE_DOZE` /
 *    `STATE_DOZE_SUSPEND` no display padrão.
 *
 * 2) Broadcasts `Intent.ACTION_SCREEN_OFF` / `Intent.ACTION_SCREEN_ON`.
 *
 * 3) `android.media.action.HDMI_AUDIO_PLUG` (state 0 = desconectado,
 *    1 = conectado), ignorado logo após o start.
 *
 * Além disso, faz polling de [Display.getState] a cada [pollIntervalMs].
 *
 * Um sinal de "desligado" só é confirmado depois de [offDebounceMs] sem
 * sinal de "ligado". O monitor NÃO fecha nada sozinho: apenas dispara os
 * callbacks [onStandby] / [onWake].
 */
class DisplayStateMonitor(
    private val context: Context,
    private val offDebounceMs: Long = 10_000L,
    private val pollIntervalMs: Long = 60_000L
) {

    companion object {
        private const val TAG = "DisplayStateMonitor"
        private const val ACTION_HDMI_AUDIO_PLUG = "android.media.action.HDMI_AUDIO_PLUG"

        // Tempo após o start durante o qual o broadcast HDMI_AUDIO_PLUG é
        // ignorado, para não reagir ao estado sticky entregue no registro.
        private const val STICKY_IGNORE_WINDOW_MS = 3_000L
    }

    /** Origem do sinal que iniciou a detecção de "display desligado". */
    enum class Signal { DISPLAY_STATE, SCREEN_BROADCAST, HDMI_PLUG }

    /** True enquanto o display está confirmado desligado. */
    @Volatile
    var isStandby: Boolean = false
        private set

    /** Callback chamado quando o display é confirmado DESLIGADO. */
    var onStandby: (() -> Unit)? = null

    /** Callback chamado quando o display liga de novo. */
    var onWake: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var displayManager: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var receiver: BroadcastReceiver? = null
    private var pollJob: Job? = null

    // Debounce: guarda qual sinal iniciou a detecção pendente; standbyCause
    // guarda o sinal que levou ao standby confirmado.
    private var pendingOffSignal: Signal? = null
    private var standbyCause: Signal? = null
    private var startedAtMs: Long = 0L

    /**
     * A single Runnable instance is kept so removeCallbacks can match and cancel exactly the
     * delayed confirmation posted by signalOff.
     */
    private val confirmOffRunnable = Runnable { confirmOff() }

    /**
     * All state changes are posted to the main thread, so pendingOffSignal, isStandby and
     * standbyCause are only mutated there. Only the first "off" signal arms the timer; later ones
     * do not restart it, so the debounce counts from the first signal.
     */
    private fun signalOff(signal: Signal) {
        mainHandler.post {
            if (isStandby) return@post
            if (pendingOffSignal == null) {
                pendingOffSignal = signal
                Log.w(TAG, "📺 Sinal de display OFF ($signal) — confirmando em ${offDebounceMs}ms")
                mainHandler.postDelayed(confirmOffRunnable, offDebounceMs)
            }
        }
    }

    /**
     * Any "on" signal wakes from standby, whatever signal caused it. It also cancels a pending
     * confirmation, so "off" then "on" within offDebounceMs never reaches onStandby.
     */
    private fun signalOn(signal: Signal) {
        mainHandler.post {
            // Um sinal de "ligado" durante o debounce cancela o desligamento pendente.
            if (pendingOffSignal != null) {
                Log.i(TAG, "📺 Sinal de display ON ($signal) durante debounce — desligamento cancelado")
                mainHandler.removeCallbacks(confirmOffRunnable)
                pendingOffSignal = null
            }
            if (isStandby) {
                isStandby = false
                standbyCause = null
                Log.i(TAG, "📺 Display RELIGADO ($signal) — acordando do standby")
                // A throwing callback is logged, not rethrown, so isStandby stays false and the
                // handler keeps running.
                try {
                    onWake?.invoke()
                } catch (e: Exception) {
                    Log.e(TAG, "onWake falhou", e)
                }
            }
        }
    }

    /**
     * Runs on the main thread after offDebounceMs. If signalOn or stop already cleared
     * pendingOffSignal, it does nothing.
     */
    private fun confirmOff() {
        val signal = pendingOffSignal ?: return
        pendingOffSignal = null
        if (isStandby) return
        isStandby = true
        standbyCause = signal
        Log.w(TAG, "📺 Display DESLIGADO confirmado ($signal) — entrando em standby")
        try {
            onStandby?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "onStandby falhou", e)
        }
    }

    fun start(scope: CoroutineScope) {
        // elapsedRealtime is monotonic, so the HDMI ignore window is not affected by wall-clock
        // changes.
        startedAtMs = SystemClock.elapsedRealtime()

        // 1) DisplayListener
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            displayManager = dm
            if (dm != null) {
                val listener = object : DisplayManager.DisplayListener {
                    override fun onDisplayAdded(displayId: Int) {
                        if (displayId == Display.DEFAULT_DISPLAY) {
                            signalOn(Signal.DISPLAY_STATE)
                        }
                    }

                    override fun onDisplayRemoved(displayId: Int) {
                        if (displayId == Display.DEFAULT_DISPLAY) {
                            signalOff(Signal.DISPLAY_STATE)
                        }
                    }

                    override fun onDisplayChanged(displayId: Int) {
                        if (displayId != Display.DEFAULT_DISPLAY) return
                        // Other states, including STATE_UNKNOWN from currentDisplayState on
                        // failure, are ignored and change nothing.
                        when (currentDisplayState()) {
                            Display.STATE_OFF,
                            Display.STATE_DOZE,
                            Display.STATE_DOZE_SUSPEND -> signalOff(Signal.DISPLAY_STATE)
                            Display.STATE_ON -> signalOn(Signal.DISPLAY_STATE)
                        }
                    }
                }
                dm.registerDisplayListener(listener, mainHandler)
                displayListener = listener
            }
        } catch (e: Exception) {
            Log.w(TAG, "DisplayListener indisponível: ${e.message}")
        }

        // 2) Broadcasts de SCREEN_OFF / SCREEN_ON + HDMI_AUDIO_PLUG
        try {
            val br = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_OFF -> signalOff(Signal.SCREEN_BROADCAST)
                        Intent.ACTION_SCREEN_ON -> signalOn(Signal.SCREEN_BROADCAST)
                        ACTION_HDMI_AUDIO_PLUG -> {
                            // Ignora durante a janela inicial após o start.
                            if (intent == null || !intent.hasExtra("state")) return
                            // Example: a broadcast arriving 1 500 ms after start is dropped (1 500
                            // < 3 000). One at 3 000 ms or later is handled.
                            if (SystemClock.elapsedRealtime() - startedAtMs < STICKY_IGNORE_WINDOW_MS) return
                            // HDMI_AUDIO_PLUG_OUT = 0, HDMI_AUDIO_PLUG_IN = 1
                            val audioState = intent.getIntExtra("state", -1)
                            when (audioState) {
                                0 -> signalOff(Signal.HDMI_PLUG)
                                1 -> signalOn(Signal.HDMI_PLUG)
                            }
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(ACTION_HDMI_AUDIO_PLUG)
            }
            context.registerReceiver(br, filter)
            receiver = br
        } catch (e: Exception) {
            Log.w(TAG, "Broadcasts de display indisponíveis: ${e.message}")
        }

        // 3) Fallback polling, em caso de não termos broadcast algum
        pollJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                delay(pollIntervalMs)
                try {
                    val stateNow = currentDisplayState()
                    when (stateNow) {
                        Display.STATE_OFF,
                        Display.STATE_DOZE,
                        Display.STATE_DOZE_SUSPEND -> {
                            if (!isStandby) {
                                // This goes through signalOff, so a polled "off" is still
                                // debounced like the other sources.
                                signalOff(Signal.DISPLAY_STATE)
                            }
                        }
                        Display.STATE_ON -> {
                            // O poll só acorda um standby causado pelo próprio estado do display.
                            if (isStandby && standbyCause == Signal.DISPLAY_STATE) {
                                signalOn(Signal.DISPLAY_STATE)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Poll de display falhou: ${e.message}")
                }
            }
        }

        Log.i(TAG, "📺 DisplayStateMonitor iniciado (debounce=${offDebounceMs}ms, poll=${pollIntervalMs}ms)")
    }

    /**
     * isStandby and standbyCause are left as they are. Fields are nulled after unregistering, so
     * calling stop again does not unregister twice.
     */
    fun stop() {
        mainHandler.removeCallbacks(confirmOffRunnable)
        pendingOffSignal = null
        pollJob?.cancel()
        pollJob = null
        try {
            displayListener?.let { displayManager?.unregisterDisplayListener(it) }
        } catch (_: Exception) {}
        displayListener = null
        try {
            receiver?.let { context.unregisterReceiver(it) }
        } catch (_: Exception) {}
        receiver = null
    }

    /**
     * Returns STATE_UNKNOWN when there is no DisplayManager, no default display, or the call
     * throws.
     */
    private fun currentDisplayState(): Int = try {
        displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.state ?: Display.STATE_UNKNOWN
    } catch (_: Exception) { Display.STATE_UNKNOWN }
}
