package com.selronix.player.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * This is the JavaScript bridge for speech. Text that arrives before the engine is ready waits in
 * pendingMessages and is spoken once configureTts runs.
 */
class WebAppInterface(private val context: Context) : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    @Volatile private var isLoaded = false
    private var initRetryCount = 0
    /**
     * A concurrent queue is used because JavascriptInterface methods run on a WebView background
     * thread, not on the main thread.
     */
    private val pendingMessages = ConcurrentLinkedQueue<String>()
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "WebAppInterface"
        // initRetryCount is never reset, so these 3 retries, 1 s apart, are shared across the
        // whole lifetime of the object.
        private const val MAX_INIT_RETRIES = 3
        private const val INIT_RETRY_DELAY_MS = 1000L
    }

    init {
        Log.i(TAG, "🔊 Inicializando WebAppInterface TTS...")
        initializeTts()
    }

    private fun initializeTts() {
        try {
            // onInit arrives asynchronously. Until then isLoaded stays false and speak() queues
            // text. A previous instance whose init failed is shut down before it is replaced.
            tts?.shutdown()
            tts = TextToSpeech(context, this)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erro ao criar TextToSpeech: ${e.message}", e)
            scheduleRetryInit()
        }
    }

    private fun scheduleRetryInit() {
        if (initRetryCount < MAX_INIT_RETRIES) {
            initRetryCount++
            Log.w(TAG, "⏳ Agendando retry de inicialização TTS ($initRetryCount/$MAX_INIT_RETRIES)...")
            handler.postDelayed({
                initializeTts()
            }, INIT_RETRY_DELAY_MS)
        } else {
            Log.e(TAG, "❌ Falha ao inicializar TTS após $MAX_INIT_RETRIES tentativas")
        }
    }

    override fun onInit(status: Int) {
        Log.i(TAG, "📢 TTS onInit chamado com status: $status (SUCCESS=${TextToSpeech.SUCCESS})")

        if (status == TextToSpeech.SUCCESS) {
            configureTts()
        } else {
            Log.e(TAG, "❌ Falha na inicialização do TTS. Status: $status")
            // Queued messages stay in the queue during retries. Once retries run out they stay
            // there.
            scheduleRetryInit()
        }
    }

    private fun configureTts() {
        tts?.apply {
            // Configurar idioma com fallbacks
            val locales = listOf(
                Locale("pt", "BR"),
                Locale("pt", "PT"),
                Locale.getDefault(),
                Locale.US
            )

            var languageSet = false
            // Locales are tried in order: pt-BR, pt-PT, the device default, then US English. Any
            // result other than missing data or not supported counts as usable.
            for (locale in locales) {
                val result = setLanguage(locale)
                if (result != TextToSpeech.LANG_MISSING_DATA &&
                    result != TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    Log.i(TAG, "✅ Idioma configurado: ${locale.displayName}")
                    languageSet = true
                    break
                }
                Log.w(TAG, "⚠️ Idioma não disponível: ${locale.displayName} (result=$result)")
            }

            // No usable language does not block readiness, because isLoaded is still set below.
            if (!languageSet) {
                Log.e(TAG, "❌ Nenhum idioma disponível para TTS")
            }

            // Configurar listener de progresso
            setOnUtteranceProgressListener(TtsProgressListener())

            // Configurar AudioAttributes
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // USAGE_MEDIA puts speech on the media stream, which is the stream ensureAudioEnabled
            // adjusts.
            setAudioAttributes(attrs)
            Log.d(TAG, "🔈 AudioAttributes configurado para USAGE_MEDIA (STREAM_MUSIC)")

            // Configurar velocidade e tom
            setSpeechRate(1.0f)
            setPitch(1.0f)

            // This is set before draining. If it were set after, text arriving between the drain
            // and the flag would be queued with nothing left to drain it.
            isLoaded = true
            Log.i(TAG, "✅ TTS configurado e pronto!")

            // Processar mensagens pendentes
            processPendingMessages()
        }
    }

    private fun processPendingMessages() {
        if (pendingMessages.isNotEmpty()) {
            Log.i(TAG, "📨 Processando ${pendingMessages.size} mensagens pendentes...")
            // The loop runs until the queue is empty, since other threads may add entries while it
            // drains.
            while (pendingMessages.isNotEmpty()) {
                val message = pendingMessages.poll()
                if (!message.isNullOrBlank()) {
                    speakInternal(message)
                }
            }
        }
    }

    /**
     * Verifica e garante que o áudio está habilitado antes de reproduzir
     * Ajusta volume para um nível audível se necessário
     */
    private fun ensureAudioEnabled() {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return

            // Verificar e ajustar volume do STREAM_MUSIC
            val currentVolume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)

            Log.d(TAG, "🔈 Volume STREAM_MUSIC: $currentVolume / $maxVolume")

            // Se volume está muito baixo (< 25%), ajustar para 50%
            if (currentVolume < maxVolume / 4) {
                val targetVolume = maxVolume / 2
                // Flags 0 means no volume UI is shown and no sound plays when the volume changes.
                audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, targetVolume, 0)
                Log.i(TAG, "🔊 Volume STREAM_MUSIC ajustado para: $targetVolume / $maxVolume")
            }

            // Solicitar AudioFocus transitório (permitindo que outros apps abaixem o volume)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val focusRequest = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .build()
                // The result is only logged. Speech proceeds even when focus is denied.
                val result = audioManager.requestAudioFocus(focusRequest)
                Log.d(TAG, "🎧 AudioFocus solicitado: ${if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "GRANTED" else "DENIED ($result)"}")
            } else {
                // With a null listener, the app is not told when it loses focus.
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    null,
                    android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Não foi possível verificar/ajustar áudio: ${e.message}")
        }
    }

    /**
     * Reproduz texto via TTS
     * Se o TTS não existe, a mensagem volta para a fila de pendentes
     */
    private fun speakInternal(message: String) {
        // A local copy keeps a concurrent shutdown() from nulling the instance partway through
        // this call.
        val ttsInstance = tts
        if (ttsInstance == null) {
            Log.e(TAG, "❌ TTS instance é null!")
            // Re-queued text is spoken only after a later configureTts drains the queue.
            pendingMessages.offer(message)
            return
        }

        val utteranceId = "tts_${UUID.randomUUID()}"
        Log.i(TAG, "🔊 Enviando para TTS: '$message' (utteranceId=$utteranceId)")

        try {
            // Garantir que áudio está habilitado antes de reproduzir
            ensureAudioEnabled()

            val params = Bundle().apply {
                putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                // Volume máximo padrão
                putFloat(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            }
            // QUEUE_ADD appends to the engine's queue, so successive messages play in order rather
            // than cutting each other off.
            val result = ttsInstance.speak(message, TextToSpeech.QUEUE_ADD, params, utteranceId)

            Log.d(TAG, "📤 TTS speak() retornou: $result (SUCCESS=${TextToSpeech.SUCCESS})")

            // A failed speak is only logged, and the text is not re-queued.
            if (result != TextToSpeech.SUCCESS) {
                Log.e(TAG, "❌ Falha ao enviar texto para TTS. Código: $result")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Exceção ao chamar TTS: ${e.message}", e)
        }
    }

    /**
     * Método público chamado pelo JavaScript para falar texto
     * Aceita mensagens mesmo se TTS ainda não estiver pronto (enfileira)
     */
    @JavascriptInterface
    fun speak(text: String?) {
        Log.i(TAG, "📱 speak() chamado com texto: '$text'")

        // Null, empty and whitespace-only text never reaches the engine or the queue.
        if (text.isNullOrBlank()) {
            Log.w(TAG, "⚠️ Texto vazio ou nulo, ignorando")
            return
        }

        // This runs on the WebView bridge thread, so speakInternal and ensureAudioEnabled run
        // there as well.
        if (isLoaded) {
            speakInternal(text)
        } else {
            Log.w(TAG, "⏳ TTS ainda não está pronto. Adicionando à fila de pendentes...")
            pendingMessages.offer(text)
            // configureTts may have drained the queue between the check and the offer
            if (isLoaded) processPendingMessages()

            // Tentar reinicializar se não existe instância
            if (tts == null) {
                initializeTts()
            }
        }
    }

    /**
     * Método de diagnóstico para verificar status do TTS
     */
    @JavascriptInterface
    fun isReady(): Boolean {
        // Both checks are needed because shutdown() clears both.
        val ready = isLoaded && tts != null
        Log.d(TAG, "📊 isReady() = $ready")
        return ready
    }

    /**
     * Método de diagnóstico para obter informações detalhadas
     */
    @JavascriptInterface
    fun getDiagnostics(): String {
        val sb = StringBuilder()
        sb.append("TTS Loaded: $isLoaded\n")
        sb.append("TTS Instance: ${if (tts != null) "OK" else "NULL"}\n")
        sb.append("Pending Messages: ${pendingMessages.size}\n")
        sb.append("Android Version: ${Build.VERSION.SDK_INT}\n")
        sb.append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")

        val ttsInstance = tts
        if (ttsInstance != null) {
            sb.append("Default Engine: ${ttsInstance.defaultEngine}\n")
        }

        return sb.toString()
    }

    /**
     * Destrói o TTS e libera recursos
     */
    fun shutdown() {
        Log.i(TAG, "🛑 Desligando TTS...")
        // This cancels pending init retries and unlock() re-posts.
        handler.removeCallbacksAndMessages(null)
        pendingMessages.clear()
        tts?.stop()
        tts?.shutdown()
        tts = null
        isLoaded = false
    }

    /**
     * Método público chamado pelo JavaScript para pré-aquecer o TTS.
     * Se o TTS ainda não estiver pronto, tenta de novo após 1 segundo.
     */
    @JavascriptInterface
    fun unlock() {
        Log.i(TAG, "🔓 unlock() chamado — pré-aquecendo TTS...")
        if (isLoaded) {
            // Unlike speak(), the warm-up is posted to the main looper.
            handler.post {
                try {
                    ensureAudioEnabled()
                    // Fala um espaço quase sem volume para aquecer o engine TTS
                    val params = Bundle().apply {
                        putFloat(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.001f)
                    }
                    // QUEUE_ADD keeps whatever is playing or queued in the engine, so a
                    // warm-up never cuts off speech already in progress.
                    tts?.speak(" ", TextToSpeech.QUEUE_ADD, params, "unlock_warmup")
                    Log.d(TAG, "✅ TTS pré-aquecido")
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Erro no pré-aquecimento: ${e.message}")
                }
            }
        } else {
            Log.w(TAG, "⏳ TTS ainda não pronto para pré-aquecimento, agendando...")
            // This re-posts every second with no limit until isLoaded is true. Only shutdown()
            // clears it.
            handler.postDelayed({ unlock() }, 1000)
        }
    }

    /**
     * Listener para eventos de progresso do TTS
     */
    private class TtsProgressListener : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            Log.d(TAG, "🎵 TTS iniciou reprodução: $utteranceId")
        }

        override fun onDone(utteranceId: String?) {
            Log.d(TAG, "✅ TTS finalizou reprodução: $utteranceId")
        }

        /**
         * Both onError overloads are overridden so an error is logged whichever one the engine
         * calls.
         */
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            Log.e(TAG, "❌ TTS erro na reprodução: $utteranceId")
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            Log.e(TAG, "❌ TTS erro na reprodução: $utteranceId, código: $errorCode")
        }
    }
}
