package com.selronix.player.playback

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.load
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.util.WebAppInterface
import app.device.HtmlUtils
import com.selronix.player.R
import java.io.File

class MediaRenderer(
    private val context: Context,
    val videoContainer: FrameLayout,
    private val imageView: ImageView,
    private var webView: WebView,
    // View customizada para renderizar layouts
    private val layoutPlayerView: LayoutPlayerView
) {

    lateinit var playerView: PlayerView

    /**
     * Descarta a PlayerView anterior (se houver) e infla uma nova no videoContainer.
     */
    private fun recreatePlayerView() {
        if (::playerView.isInitialized) {
            try {
                playerView.player = null
                videoContainer.removeView(playerView)
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao remover PlayerView anterior: ${e.message}")
            }
        }

        playerView = LayoutInflater.from(context)
            .inflate(R.layout.player_view, videoContainer, false) as PlayerView
        playerView.setKeepContentOnPlayerReset(false)
        // Fundo preto enquanto o PlayerView não renderizou (evita flash da imagem por baixo).
        playerView.setShutterBackgroundColor(Color.BLACK)
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        videoContainer.addView(playerView)

        // Notifica listener da nova PlayerView
        onPlayerViewCreated?.invoke(playerView)
        Log.d(TAG, "PlayerView recriada (TextureView nova)")
    }

    private var exoPlayer: ExoPlayer? = null

    // Callback chamado quando o ExoPlayer é criado
    private var onPlayerCreated: ((ExoPlayer) -> Unit)? = null
    private var onPlayerViewCreated: ((PlayerView) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentVideoUri: Uri? = null

    // State to track completion for HTML
    private var onHtmlCompletion: (() -> Unit)? = null
    private var currentHtmlDuration: Long = 0L

    // Listener atual do player, removido ao trocar de vídeo para evitar
    // callbacks de instâncias antigas.
    private var currentPlayerListener: Player.Listener? = null

    // Timeout task para HTML load
    private var htmlLoadTimeoutRunnable: Runnable? = null

    // Última MediaItem a ser renderizada (útil para reload)
    private var lastMediaItem: androidx.media3.common.MediaItem? = null
    private var lastMuteState: Boolean = false

    // Geração de render: incrementada a cada nova renderização e em clear()/release(). Callbacks
    // agendados no mainHandler (duração de mídia, timeout de HTML, delays do
    // ExoPlayer) capturam a geração de quando foram criados e só atuam se ela ainda
    // estiver vigente — evita que um vídeo/HTML/imagem velho complete depois que a
    // região já foi limpa ou trocou o conteúdo.
    @Volatile
    private var renderGeneration = 0L

    // Runnables de completion pendentes (duração de HTML/imagem) — removidos no clear()
    // pra não dispararem depois da limpeza.
    private var pendingHtmlDurationRunnable: Runnable? = null
    private var pendingImageDurationRunnable: Runnable? = null

    // Interface JavaScript exposta à WebView como "AndroidTTS"
    private var webAppInterface: WebAppInterface? = null

    /** Incrementa a geração e cancela completions pendentes. Retorna a nova geração. */
    private fun beginRender(): Long {
        pendingHtmlDurationRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingHtmlDurationRunnable = null
        pendingImageDurationRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingImageDurationRunnable = null
        htmlLoadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        htmlLoadTimeoutRunnable = null
        renderGeneration += 1
        return renderGeneration
    }

    /** Executa [action] só se [generation] ainda é a geração de render vigente. */
    private inline fun ifCurrent(generation: Long, action: () -> Unit) {
        if (generation == renderGeneration) action()
    }

    /**
     * Handle HTML page load errors by invoking completion callback.
     */
    private fun handleHtmlLoadError() {
        htmlLoadTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            htmlLoadTimeoutRunnable = null

            onHtmlCompletion?.invoke()
            onHtmlCompletion = null
        }
    }

    /**
     * Handle successful HTML page load and start duration timer.
     */
    private fun handleHtmlPageLoaded() {

        injectViewportMetaTag()
        injectSpeechPolyfill()

        val generation = htmlGeneration
        if (generation != renderGeneration) return

        videoContainer.visibility = View.GONE
        imageView.visibility = View.GONE

        // Cancela timeout task se carregou com sucesso
        htmlLoadTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            htmlLoadTimeoutRunnable = null

            onHtmlCompletion?.let { completion ->
                val runnable = Runnable {
                    ifCurrent(generation) {
                        completion()
                        onHtmlCompletion = null
                    }
                }
                pendingHtmlDurationRunnable = runnable
                mainHandler.postDelayed(runnable, currentHtmlDuration)
            }
        }
    }

    /**
     * Injeta polyfill da Web Speech API que redireciona para Android TextToSpeech
     */
    private fun injectSpeechPolyfill() {
        val polyfillScript = """
            (function() {
                // Verifica se AndroidTTS está disponível
                if (typeof AndroidTTS === 'undefined') {
                    console.error('❌ AndroidTTS não está disponível!');
                    return;
                }
                
                console.log('🔊 Polyfill TTS: AndroidTTS detectado, configurando...');
                console.log('📊 Diagnóstico TTS: ' + AndroidTTS.getDiagnostics());
                
                // Função auxiliar para enviar texto ao TTS com retry
                function sendToAndroidTTS(text, retryCount) {
                    retryCount = retryCount || 0;
                    
                    if (!text || text.trim() === '') {
                        console.warn('⚠️ Texto vazio, ignorando');
                        return;
                    }
                    
                    // Verificar se TTS está pronto
                    var isReady = false;
                    try {
                        isReady = AndroidTTS.isReady();
                    } catch(e) {
                        console.warn('⚠️ Erro ao verificar isReady: ' + e);
                    }
                    
                    console.log('📱 Enviando áudio para AndroidTTS: ' + text + ' (ready=' + isReady + ', retry=' + retryCount + ')');
                    
                    try {
                        AndroidTTS.speak(text);
                    } catch(e) {
                        console.error('❌ Erro ao chamar AndroidTTS.speak: ' + e);
                        
                        // Retry após delay se TTS não estiver pronto
                        if (retryCount < 3) {
                            console.log('⏳ Agendando retry em 500ms...');
                            setTimeout(function() {
                                sendToAndroidTTS(text, retryCount + 1);
                            }, 500);
                        }
                    }
                }
                
                // Criar objeto speechSynthesis fake se não existir ou sobrescrever
                window.speechSynthesis = window.speechSynthesis || {};
                
                // Sobrescrever o método speak SEMPRE (para garantir que use AndroidTTS)
                window.speechSynthesis.speak = function(utterance) {
                    var text = '';
                    if (typeof utterance === 'string') {
                        text = utterance;
                    } else if (utterance && utterance.text) {
                        text = utterance.text;
                    } else if (utterance) {
                        text = String(utterance);
                    }
                    
                    if (text && text.trim() !== '') {
                        sendToAndroidTTS(text.trim());
                        
                        // Disparar callbacks se existirem
                        if (utterance && typeof utterance.onstart === 'function') {
                            try { utterance.onstart({ type: 'start' }); } catch(e) {}
                        }
                        if (utterance && typeof utterance.onend === 'function') {
                            // Estimativa de duração: ~80ms por caractere
                            var estimatedDuration = Math.max(1000, text.length * 80);
                            setTimeout(function() {
                                try { utterance.onend({ type: 'end' }); } catch(e) {}
                            }, estimatedDuration);
                        }
                    }
                };
                
                window.speechSynthesis.cancel = function() {
                    console.log('🔇 TTS: cancel');
                };
                
                window.speechSynthesis.pause = function() {};
                window.speechSynthesis.resume = function() {};
                window.speechSynthesis.pending = false;
                window.speechSynthesis.speaking = false;
                window.speechSynthesis.paused = false;
                window.speechSynthesis.getVoices = function() { 
                    return [{
                        name: 'Android TTS',
                        lang: 'pt-BR',
                        localService: true,
                        default: true
                    }]; 
                };
                window.speechSynthesis.onvoiceschanged = null;
                
                // SpeechSynthesisUtterance polyfill
                window.SpeechSynthesisUtterance = function(text) {
                    this.text = text || '';
                    this.lang = 'pt-BR';
                    this.voice = null;
                    this.volume = 1;
                    this.rate = 1;
                    this.pitch = 1;
                    this.onstart = null;
                    this.onend = null;
                    this.onerror = null;
                    this.onpause = null;
                    this.onresume = null;
                    this.onmark = null;
                    this.onboundary = null;
                };
                
                console.log('✅ Polyfill TTS instalado com sucesso!');
                
                // Disparar evento voiceschanged para páginas que esperam por isso
                if (window.speechSynthesis.onvoiceschanged) {
                    setTimeout(function() {
                        window.speechSynthesis.onvoiceschanged();
                    }, 100);
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(polyfillScript, null)
        Log.d(TAG, "Polyfill de Web Speech API injetado")
    }

    /**
     * Injeta meta tag viewport se não existir
     */
    private fun injectViewportMetaTag() {
        val script = """
            (function() {
                var viewport = document.querySelector('meta[name="viewport"]');
                if (!viewport) {
                    viewport = document.createElement('meta');
                    viewport.name = 'viewport';
                    viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
                    if (document.head) {
                        document.head.appendChild(viewport);
                    }
                }
            })();
        """.trimIndent()
        webView.evaluateJavascript(script, null)
        Log.d(TAG, "Viewport meta tag verificada/injetada")
    }

    /**
     * Verifica se um arquivo está pronto para playback.
     * Verifica: existência, extensão .tmp/.download, tamanho mínimo
     */
    private fun isFileReadyForPlayback(mediaItem: MediaItem): Boolean {
        val uri = mediaItem.localConfiguration?.uri ?: Uri.parse(mediaItem.mediaId)

        // Se não é arquivo local, assume que está OK (streaming)
        if (uri.scheme != "file" && uri.path?.startsWith("/") != true) {
            return true
        }

        val file = File(uri.path!!)

        // Verifica existência
        if (!file.exists()) {
            Log.e(TAG, "File does not exist: ${file.absolutePath}")
            return false
        }

        // Verifica se é arquivo temporário → não pronto
        if (file.name.endsWith(".tmp") || file.name.endsWith(".download")) {
            Log.e(TAG, "Attempted to play temp file: ${file.name}")
            return false
        }


        val videoExts = listOf("mp4", "mkv", "webm", "avi")
        val minSize = if (file.extension.lowercase() in videoExts) 10 * 1024 else 10

        if (file.length() < minSize) {
            Log.e(TAG, "File too small (${file.length()} bytes): ${file.name}")
            return false
        }

        return true
    }

    /**
     * Verifica se há conectividade de rede disponível.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao verificar conectividade", e)
            false
        }
    }

    // Geração de render da última preparação de HTML
    private var htmlGeneration = -1L

    // Contador de usos do WebView HTML.
    // Após N usos acumulados, o WebView é limpo (cache e histórico) e reconfigurado.
    private var htmlUsageCount = 0
    private val WEBVIEW_RESET_THRESHOLD = 10

    // Marca que o próximo vídeo não deve reutilizar o player/surface atual.
    // Setada por operações que invalidam a surface (stop, clear, troca de conteúdo).
    private var videoSurfaceDirty = true
    // Player recém-obtido pelo initializePlayer() (ex.: o de decoder por software da recuperação):
    // o próximo vídeo usa esse mesmo player em vez de recriá-lo
    private var playerJustInitialized = false

    init {
        recreatePlayerView()
        setupWebView()
    }

    /**
     * Prepare WebView/state for HTML playback.
     */
    private fun prepareForHtmlPlayback(durationMs: Long, onCompletion: (() -> Unit)) {
        val generation = beginRender()
        htmlGeneration = generation
        videoSurfaceDirty = true

        try { exoPlayer?.playWhenReady = false } catch (_: Exception) {}
        layoutPlayerView.stopLayout()
        layoutPlayerView.visibility = View.GONE

        htmlUsageCount++

        // 🔧 Limpa e reconfigura o WebView a cada N usos para liberar memória acumulada.
        if (htmlUsageCount >= WEBVIEW_RESET_THRESHOLD) {
            htmlUsageCount = 0
            Log.i(TAG, "Resetting WebView to free accumulated memory (${WEBVIEW_RESET_THRESHOLD} uses)")
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            setupWebView()
        }

        webView.visibility = View.VISIBLE
        onHtmlCompletion = onCompletion
        currentHtmlDuration = durationMs

        // 🔧 Timeout de carregamento: se a página não terminar de carregar em 10s,
        // o completion é chamado para a fila avançar.
        htmlLoadTimeoutRunnable = Runnable {
            // Timeout só age se esta preparação ainda é a corrente — evita disparar o
            // completion de um HTML já substituído/limpo quando o WebView demora.
            ifCurrent(generation) { handleHtmlLoadError() }
        }
        mainHandler.postDelayed(htmlLoadTimeoutRunnable!!, 10_000)
    }


    /**
     * Recupera o MediaRenderer após o Chromium derrubar o renderer
     * (onRenderProcessGone). Destrói a WebView morta, cria uma nova no mesmo slot de
     * layout e re-inicializa. Se a WebView estava visível, o callback de completion atual
     * (se houver) é invocado para avançar para o próximo item.
     */
    private fun recoverFromWebViewCrash() {
        try {
            val old = webView
            val parent = old.parent as? ViewGroup
            val index = parent?.indexOfChild(old) ?: -1
            val layoutParams = old.layoutParams
            val id = old.id
            val wasVisible = old.visibility == View.VISIBLE

            // Cancela timers do HTML antes de destruir
            pendingHtmlDurationRunnable?.let { mainHandler.removeCallbacks(it) }
            pendingHtmlDurationRunnable = null
            htmlLoadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            htmlLoadTimeoutRunnable = null
            // Só invalida a geração se o HTML estava em tela; a imagem/vídeo atual segue valendo
            if (wasVisible) renderGeneration++

            val pendingCompletion = onHtmlCompletion
            onHtmlCompletion = null

            parent?.removeView(old)
            try { old.destroy() } catch (_: Exception) {}

            // Cria nova WebView compatível com o slot antigo
            val replacement = WebView(context).apply {
                this.id = id
                visibility = View.GONE // será reativada no próximo prepareForHtmlPlayback
            }
            if (parent != null && index >= 0) {
                parent.addView(replacement, index, layoutParams)
            }
            webView = replacement
            setupWebView()

            Log.i(TAG, "WebView substituída após morte do renderer")

            // Se havia HTML em exibição quando morreu, sinaliza completion pra o queue avançar
            if (wasVisible && pendingCompletion != null) {
                pendingCompletion.invoke()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao recuperar WebView pós-crash: ${e.message}", e)
        }
    }

    /**
     * Configura WebView para exibir HTML local.
     */
    private fun setupWebView() {
        try {
            // Adiciona interface JavaScript para TTS
            webAppInterface?.shutdown()  // a instância anterior deixa de ser usada
            webAppInterface = WebAppInterface(context)
            webView.addJavascriptInterface(webAppInterface!!, "AndroidTTS")

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportZoom(false)
                builtInZoomControls = false
                loadWithOverviewMode = true
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    handleHtmlPageLoaded()
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    if (request?.isForMainFrame == true) {
                        Log.w(TAG, "WebView main-frame error: ${error?.description}")
                        handleHtmlLoadError()
                    }
                }

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    Log.e(TAG,"🚨 WebView renderer morreu — substituindo WebView e avançando item")
                    // Reporta o evento via RemoteLogger.
                    try {
                        RemoteLogger.log(
                            "warning",
                            "playback",
                            "WebView renderer morreu (RAM?) - recuperado sem derrubar o app"
                        )
                    } catch (_: Exception) {}

                    // A substituição da WebView roda depois de retornar deste callback.
                    mainHandler.post { recoverFromWebViewCrash() }

                    // Retorna TRUE → o app não é encerrado.
                    return true
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString() ?: return false

                    // ✅ Permitir navegação interna para elementos dentro do HTML
                    if (url.contains("youtube.com") ||
                        url.contains("youtube-nocookie.com") ||
                        url.contains("googlevideo.com")) {
                        return false // Não interceptar - permitir que o WebView carregue diretamente
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            // 🔧 Capturar erros de JavaScript para debugging
            webView.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d(TAG, "WebView Console: ${consoleMessage?.message()}")
                    return true
                }
            }

            // Fundo transparente
            webView.setBackgroundColor(0)
            // Camada de hardware a partir do Android 9 (API 28); software nas versões anteriores.
            val hwLayer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            webView.setLayerType(
                if (hwLayer) WebView.LAYER_TYPE_HARDWARE else WebView.LAYER_TYPE_SOFTWARE,
                null
            )
        } catch (_: Exception) {}
    }

    /**
     * Internal image display logic using Coil.
     */
    private fun showImageInternal(source: Any, durationMs: Long, onCompletion: () -> Unit) {
        val generation = beginRender()
        videoSurfaceDirty = true

        try { exoPlayer?.playWhenReady = false } catch (_: Exception) {}
        webView.visibility = View.GONE
        webView.loadUrl("about:blank")
        layoutPlayerView.stopLayout()
        layoutPlayerView.visibility = View.GONE
        imageView.visibility = View.VISIBLE

        imageView.load(source) {
            crossfade(true)
            listener(
                onCancel = {},
                onSuccess = { _, _ ->
                    ifCurrent(generation) {
                        mainHandler.postDelayed({
                            ifCurrent(generation) { videoContainer.visibility = View.GONE }
                        }, 400)

                        val runnable = Runnable {
                            ifCurrent(generation) { onCompletion() }
                        }
                        pendingImageDurationRunnable = runnable
                        mainHandler.postDelayed(runnable, durationMs)
                    }
                },
                onError = { _, _ ->
                    ifCurrent(generation) {
                        videoContainer.visibility = View.GONE
                        onCompletion()
                    }
                }
            )
        }
    }

    /**
     * Internal video display logic using ExoPlayer.
     */
    private fun showVideoInternal(
        mediaItem: MediaItem,
        muted: Boolean,
        onCompletion: () -> Unit,
        onError: (String) -> Unit,
        startPositionMs: Long = 0L
    ) {
        // Verificação de arquivo existe e está pronto para playback

        if (!isFileReadyForPlayback(mediaItem)) {
            onError("File not ready for playback")
            return
        }

        val generation = beginRender()
        lastMediaItem = mediaItem
        lastMuteState = muted
        layoutPlayerView.stopLayout()
        layoutPlayerView.visibility = View.GONE
        videoContainer.visibility = View.VISIBLE

        try {
            val targetUri = mediaItem.localConfiguration?.uri ?: Uri.parse(mediaItem.mediaId)
            // Só considera reuso se o player existe AND tem mídia carregada
            // (playbackState diferente de STATE_IDLE e mediaItemCount > 0).
            val existing = exoPlayer
            val hasActiveMedia = existing != null && existing.playbackState != Player.STATE_IDLE && existing.mediaItemCount > 0

            // Se estamos tocando EXATAMENTE a mesma URI, fazemos o caminho leve de replay
            // apenas se o player atual realmente tem conteúdo carregado
            if (currentVideoUri != null && currentVideoUri == targetUri && hasActiveMedia) {
                Log.d(TAG, "Replay detected (same URI). Skipping heavy cleanup.")
                val player = exoPlayer!!

                // Remove o listener anterior para evitar múltiplos completions
                currentPlayerListener?.let { player.removeListener(it) }

                // Anexa um novo listener para este replay
                val newListener = object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            player.removeListener(this)
                            onCompletion()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        player.removeListener(this)
                        onError("ExoPlayer error: ${error.message}")
                    }

                    override fun onRenderedFirstFrame() {
                        ifCurrent(generation) { hideOverlaysAfterVideoFirstFrame() }
                    }

                }
                currentPlayerListener = newListener
                player.addListener(newListener)

                // Reconfigura áudio e volta à posição inicial
                player.volume = if (muted) 0f else 1f
                val seekPos = if (startPositionMs > 0L) startPositionMs else 0L
                player.seekTo(seekPos)
                player.playWhenReady = true

                // Reapply overlay cleanup (image/webview) caso tenham sido mostrados por segurança
                mainHandler.postDelayed({
                    ifCurrent(generation) { hideOverlaysAfterVideoFirstFrame() }
                }, 3000)
                return
            }

            // URI diferente: atualiza o controle e prepara o player para a nova mídia
            currentVideoUri = targetUri

            // Reutiliza o player atual quando o reuso está ativo, a surface não está suja,
            // o player está ligado à PlayerView e não está em STATE_IDLE, ou quando acabou de ser
            // inicializado (recuperação); senão recria.
            val existingPlayer = exoPlayer
            val canReuse = (reuseVideoToVideo &&
                !videoSurfaceDirty &&
                existingPlayer != null &&
                playerView.player === existingPlayer &&
                existingPlayer.playbackState != Player.STATE_IDLE) ||
                (playerJustInitialized && existingPlayer != null && playerView.player === existingPlayer)
            if (canReuse) {
                // Limpa o listener do vídeo anterior; um novo é registrado mais abaixo.
                currentPlayerListener?.let { existingPlayer!!.removeListener(it) }
                currentPlayerListener = null
                playerReuses++
                Log.d(TAG, "♻️ Player reutilizado vídeo→vídeo (reuses=$playerReuses recreates=$playerRecreations)")
            } else {
                // Player ausente, reuso desligado ou surface suja → recria o player.
                releasePlayer()
                initializePlayer()
                if (exoPlayer == null) {
                    onError("Player not initialized after init")
                    return
                }
                playerRecreations++
            }
            playerJustInitialized = false

            val player = exoPlayer!!

            videoSurfaceDirty = false

            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

            val uri = mediaItem.localConfiguration?.uri ?: Uri.parse(mediaItem.mediaId)
            if (uri.scheme == "file" || uri.path?.startsWith("/") == true) {
                val dataSourceFactory = DefaultDataSource.Factory(context)
                val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
                player.setMediaSource(mediaSource)
            } else {
                player.setMediaItem(mediaItem)
            }

            player.volume = if (muted) 0f else 1f
            player.repeatMode = Player.REPEAT_MODE_OFF

            player.prepare()
            if (startPositionMs > 0L) {
                player.seekTo(startPositionMs)
            }
            player.playWhenReady = true

            // Escuta eventos de playback (novo por ciclo — registrado na instância criada/reciclada)
            val newPlayerListener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        player.removeListener(this)
                        onCompletion()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    player.removeListener(this)
                    onError("ExoPlayer error: ${error.message}")
                }

                override fun onRenderedFirstFrame() {
                    ifCurrent(generation) { hideOverlaysAfterVideoFirstFrame() }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    Log.d(TAG, "Video size changed to ${videoSize.width}x${videoSize.height}. Re-applying FIT mode.")
                }
            }
            currentPlayerListener = newPlayerListener
            player.addListener(newPlayerListener)
            // Também agendamos um esconder de overlays após alguns segundos caso haja configuração
            // assíncrona que não dispare `onRenderedFirstFrame` imediatamente.
            mainHandler.postDelayed({
                ifCurrent(generation) { hideOverlaysAfterVideoFirstFrame() }
            }, 3000)
        } catch (e: Exception) {
            Log.e(TAG, "Video setup failed", e)
            onError("Video setup failed: ${e.message}")
        }
    }

    /**
     * Esconde camadas de fallback (ImageView e WebView) depois que o primeiro frame de vídeo
     * for renderizado ou após um tempo seguro quando houver falha em eventos do ExoPlayer.
     */
    private fun hideOverlaysAfterVideoFirstFrame() {
        imageView.visibility = View.GONE
        if (webView.visibility == View.VISIBLE) {
            webView.visibility = View.GONE
            webView.loadUrl("about:blank")
        }
    }

    /**
     * Clear all current media content from view.
     * CRÍTICO: Limpa estado completamente para prevenir player antigo ouvindo eventos.
     */
    fun clear() {
        // Remove todos os callbacks pendentes de vídeos anteriores
        mainHandler.removeCallbacksAndMessages(null)

        // Incrementa versão para invalidar últimos callbacks de vídeos anteriores
        renderGeneration++

        // Limpa estados de HTML
        htmlLoadTimeoutRunnable = null
        onHtmlCompletion = null
        pendingHtmlDurationRunnable = null
        pendingImageDurationRunnable = null

        // Limpa player
        exoPlayer?.apply {
            pause()
            stop()
            clearVideoSurface()
            clearMediaItems()
        }
        currentVideoUri = null
        videoSurfaceDirty = true  // força recriação do player no próximo vídeo
        currentPlayerListener?.let { exoPlayer?.removeListener(it) }
        currentPlayerListener = null

        // Esconde views
        videoContainer.visibility = View.GONE
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.visibility = View.GONE
        layoutPlayerView.stopLayout()
        layoutPlayerView.visibility = View.GONE
    }

    /**
     * Return current playback position in milliseconds.
     */
    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0L

    /**
     * Return total media duration in milliseconds.
     */
    fun getDuration(): Long = exoPlayer?.duration ?: 0L

    /**
     * Retorna o callback de player criado (se houver)
     */
    fun getOnPlayerCreated(): ((ExoPlayer) -> Unit)? = onPlayerCreated

    /**
     * Retorna o callback de PlayerView criada (se houver)
     */
    fun getOnPlayerViewCreated(): ((PlayerView) -> Unit)? = onPlayerViewCreated

    /**
     * Return ExoPlayer playback state.
     */
    fun getPlaybackState(): Int = exoPlayer?.playbackState ?: Player.STATE_IDLE

    /**
     * Returns the TextureView (or SurfaceView) used by ExoPlayer for the current video.
     * Returns null when ExoPlayer is not rendering video.
     */
    fun getVideoSurfaceView(): android.view.View? {
        return try {
            if (!::playerView.isInitialized) return null
            if (videoContainer.visibility != View.VISIBLE) return null
            playerView.videoSurfaceView
        } catch (e: Exception) { null }
    }

    /**
     * Inicializa o ExoPlayer vinculado a PlayerView.
     */
    fun initializePlayer() {
        if (exoPlayer == null) {
            try {
                // Recria PlayerView (TextureView nova) antes de pegar player do pool
                recreatePlayerView()

                // Obtém player do pool compartilhado
                exoPlayer = ExoPlayerPool.getMainPlayer(context)
                playerView.player = exoPlayer
                playerJustInitialized = true

                // Notifica listener que player foi criado
                exoPlayer?.let { onPlayerCreated?.invoke(it) }

                Log.d(TAG, "ExoPlayer obtido do pool + PlayerView nova")
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing ExoPlayer: ${e.message}", e)
            }
        }
    }

    /**
     * Return whether ExoPlayer is currently playing.
     */
    fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false

    /**
     * Pause all media playback without resetting state.
     */
    fun pause() {
        try {
            exoPlayer?.playWhenReady = false
            exoPlayer?.pause()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao pausar player: ${e.message}")
        }

        try {
            layoutPlayerView.pauseAreas()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao pausar layout: ${e.message}")
        }

        try {
            if (webView.visibility == View.VISIBLE) webView.onPause()
        } catch (_: Exception) {}
    }

    /**
     * Release ExoPlayer and free associated resources.
     */
    fun release() {
        // Limpa todos os callbacks pendentes
        mainHandler.removeCallbacksAndMessages(null)
        renderGeneration++

        // Limpa estados de HTML
        htmlLoadTimeoutRunnable = null
        onHtmlCompletion = null
        pendingHtmlDurationRunnable = null
        pendingImageDurationRunnable = null

        releasePlayer()

        // Destrói também a WebView
        try {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            webView.removeAllViews()
            // Remove from parent to avoid memory leak
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
            Log.d(TAG, "WebView destroyed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error destroying WebView", e)
        }

        // Limpa WebAppInterface
        webAppInterface?.shutdown()
        webAppInterface = null
    }

    /**
     * Libera apenas o ExoPlayer e sua surface, mantendo ImageView/WebView para reciclagem.
     */
    fun releasePlayer() {
        exoPlayer?.let { player ->
            currentPlayerListener?.let { player.removeListener(it) }
        }
        currentPlayerListener = null

        playerView.player = null
        ExoPlayerPool.releaseMainPlayer()
        exoPlayer = null
        currentVideoUri = null
        videoSurfaceDirty = true  // surface foi liberada → próximo vídeo precisa recriar
    }

    /**
     * Recarrega a mídia anterior.
     * Reconstrói o MediaSource do último MediaItem e reprepara o player.
     * 
     * @return true se o reload foi iniciado, false se não havia mídia anterior ou o reload falhou
     */
    fun reloadCurrentMedia(onCompletion: () -> Unit, onError: (String) -> Unit): Boolean {
        val mediaItem = lastMediaItem ?: run {
            Log.w(TAG, "No media item to reload")
            return false
        }

        Log.i(TAG, "🔄 Reloading current media...")

        return try {
            showVideoInternal(mediaItem, lastMuteState, onCompletion, onError)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error reloading media", e)
            onError("Reload failed: ${e.message}")
            false
        }
    }

    /**
     * Resume paused playback (WebView, layout e player).
     */
    fun resume() {
        // Reativa a WebView
        try {
            webView.onResume()
        } catch (_: Exception) {}

        // Reativar o LayoutPlayerView
        try {
            layoutPlayerView.resumeAreas()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao retomar layout: ${e.message}")
        }

        try {
            // Reforça playWhenReady sem re-inicializar se o container de vídeo estiver visível.
            if (videoContainer.visibility == View.VISIBLE) {
                exoPlayer?.playWhenReady = true
                exoPlayer?.play()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao retomar player: ${e.message}")
        }
    }

    fun setOnPlayerCreated(callback: ((ExoPlayer) -> Unit)?) {
        onPlayerCreated = callback
    }
    
    fun setOnPlayerViewCreated(callback: ((PlayerView) -> Unit)?) {
        onPlayerViewCreated = callback
    }

    /**
     * Display and load local HTML content in WebView.
     * Tenta detectar URLs de iframe ou de wrapper dentro do HTML.
     * 
     * @param htmlFile Arquivo HTML local a carregar
     * @param durationMs Duração de exibição após o carregamento
     * @param onCompletion Callback quando conteúdo termina
     */
    fun showHtml(htmlFile: File, durationMs: Long, onCompletion: () -> Unit) {

        if (!htmlFile.exists() || htmlFile.length() < 10) {
            onCompletion()
            return
        }

        prepareForHtmlPlayback(durationMs, onCompletion)

        // 1. Tenta extrair iframe embed do YouTube
        val embedUrl = HtmlUtils.findYoutubeIframeUrl(htmlFile)
        if (embedUrl != null) {
            HtmlUtils.loadYoutubeEmbed(webView, embedUrl)
            return
        }

        val remoteUrl = HtmlUtils.findWrapperUrl(htmlFile)

        if (remoteUrl != null) {
            // Caso Local: URL que não é http/https, carrega direto
            if (!remoteUrl.startsWith("http://") && !remoteUrl.startsWith("https://")) {
                Log.i(TAG, "🔗 Wrapper detectado em showHtml. Carregando URL local extraída: $remoteUrl")
                webView.loadUrl(remoteUrl)
            }
            // Caso Remoto: Tenta carregar Online. Se falhar, o onReceivedError cuida do timeout/skip.
            else {
                // Sem rede: carrega o arquivo local em vez da URL remota
                if (!isNetworkAvailable()) {
                    Log.w(TAG, "⚠️ Sem internet. Usando arquivo local ao invés de URL remota extraída do wrapper")
                    val uri = Uri.fromFile(htmlFile)
                    webView.loadUrl(uri.toString())
                    return
                }

                // Verifica se é um link do YouTube que deve ser tratado como iframe
                if (HtmlUtils.isYoutubeEmbedUrl(remoteUrl)) {
                    HtmlUtils.loadYoutubeEmbed(webView, remoteUrl)
                } else {
                    Log.i(TAG, "🔗 Wrapper detectado em showHtml. Carregando URL remota: $remoteUrl")
                    webView.loadUrl(remoteUrl)
                }
            }
            return
        }

        // Carrega o arquivo HTML local diretamente
        val uri = Uri.fromFile(htmlFile)
        webView.loadUrl(uri.toString())
    }

    /**
     * Display and load an image file.
     */
    fun showImage(imageFile: File, durationMs: Long, onCompletion: () -> Unit) {

        showImageInternal(imageFile, durationMs, onCompletion)
    }

    /**
     * Exibe um layout composto (multi-mídia).
     * Usado para layouts com múltiplas áreas (vídeo + imagem + ticker, etc).
     * 
     * @param layout O objeto Layout a ser renderizado
     * @param onCompletion Callback quando o layout termina de reproduzir
     */
    fun showLayout(layout: Layout, onCompletion: () -> Unit) {
        // Nova geração: qualquer completion de mídia (vídeo/html/imagem) anterior fica
        // inválida e não sobrescreve o LayoutPlayerView que vamos exibir.
        beginRender()
        videoSurfaceDirty = true  // próximo vídeo não reutiliza a surface atual
        try { exoPlayer?.playWhenReady = false } catch (_: Exception) {}

        // Oculta as demais views para não encobrir o layout
        videoContainer.visibility = View.GONE
        imageView.visibility = View.GONE
        webView.visibility = View.GONE
        webView.loadUrl("about:blank")

        layoutPlayerView.visibility = View.VISIBLE
        layoutPlayerView.playLayout(layout, onCompletion)
    }

    /**
     * Play a local video file in ExoPlayer.
     * 
     * @param videoFile Arquivo de vídeo local a carregar
     * @param muted Whether playback audio should be muted
     * @param onCompletion Callback quando vídeo termina
     * @param onError Callback on error com mensagem
     * @param startPositionMs Posição inicial de reprodução em milissegundos.
     * O valor default é 0L, que reproduz do começo.
     */
    fun showVideo(
        videoFile: File,
        muted: Boolean,
        onCompletion: () -> Unit,
        onError: (String) -> Unit,
        startPositionMs: Long = 0L
    ) {

        val mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile))

        showVideoInternal(mediaItem, muted, onCompletion, onError, startPositionMs)
    }

    /**
     * Open YouTube content in WebView.
     */
    fun showYouTube(youtubeUrl: String, durationMs: Long, onCompletion: () -> Unit) {
        val generation = beginRender()
        videoSurfaceDirty = true  // WebView vai subir por cima; próximo vídeo precisa surface fresca
        try { exoPlayer?.playWhenReady = false } catch (_: Exception) {}
        videoContainer.visibility = View.GONE
        imageView.visibility = View.GONE
        layoutPlayerView.stopLayout()
        layoutPlayerView.visibility = View.GONE
        webView.visibility = View.VISIBLE

        if (HtmlUtils.isYoutubeEmbedUrl(youtubeUrl)) {
            HtmlUtils.loadYoutubeEmbed(webView, youtubeUrl)
        } else {
            webView.loadUrl(youtubeUrl)
        }

        mainHandler.postDelayed({ ifCurrent(generation) { onCompletion() } }, durationMs)
    }

    /**
     * Atualiza o volume de um player específico dentro do layout atual em tempo real.
     */
    fun updateLayoutAreaAudio(identifier: String, muted: Boolean): Boolean {
        if (layoutPlayerView.visibility != View.VISIBLE) return false
        
        return layoutPlayerView.setAudioForMedia(identifier, !muted)
    }

    /**
     * 🔄 Atualiza um layout que já está sendo reproduzido, sem reiniciá-lo.
     */
    fun updateLayoutInPlace(layout: Layout): Boolean {
        if (layoutPlayerView.visibility != View.VISIBLE) return false
        
        return layoutPlayerView.hotSwapLayout(layout)
    }

    /**
     * Atualiza o volume do player ativo em tempo real (mudo ou volume total).
     */
    fun updateVolume(muted: Boolean): Boolean {
        val player = exoPlayer ?: return false

        // Se o container de vídeo não estiver visível, o volume não afetará o display atual
        if (videoContainer.visibility != View.VISIBLE) return false

        val targetVolume = if (muted) 0f else 1f
        val currentVolume = player.volume

        // Evita atualizações desnecessárias se o estado já corresponde
        if (targetVolume == currentVolume) return false

        // Atualiza imediatamente.
        player.volume = targetVolume
        lastMuteState = muted

        Log.i(TAG, "🔊 Volume updated in real-time: ${if (muted) "MUTED" else "UNMUTED"} (${currentVolume} -> ${targetVolume})")
        return true
    }

    /**
     * Retorna a URI do vídeo atualmente carregado no ExoPlayer (ou null se nenhum)
     */
    fun getCurrentVideoUri(): Uri? = currentVideoUri

    fun getPlayer(): ExoPlayer? {
        return exoPlayer
    }

    companion object {
        private const val RECREATE_PLAYER_PER_VIDEO = true
        private const val TAG = "MediaRenderer"

        // Contadores de telemetria: quantas vezes o player foi recriado vs reutilizado
        @Volatile private var playerRecreations = 0
        @Volatile private var playerReuses = 0
        @Volatile private var reuseVideoToVideo: Boolean = true

        fun getPlayerRecreations(): Int = playerRecreations
        fun getPlayerReuses(): Int = playerReuses
        fun getReuseVideoToVideo(): Boolean = reuseVideoToVideo
        fun setReuseVideoToVideo(enabled: Boolean) { reuseVideoToVideo = enabled }
    }
}
