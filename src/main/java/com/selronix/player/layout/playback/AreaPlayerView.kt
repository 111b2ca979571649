package com.selronix.player.layout.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import coil.Coil
import coil.request.ImageRequest

import app.device.HtmlUtils

import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.LayoutArea
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.playback.ExoPlayerPool

import com.selronix.player.R

import java.io.File
import java.util.Locale

/**
 * Player individual para cada área do layout.
 * Gerencia seu próprio ExoPlayer e renderiza conteúdo sincronizado.
 */
class AreaPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val playerView: PlayerView = LayoutInflater.from(context)
        .inflate(R.layout.area_player_view, this, false) as PlayerView
    private var webView: WebView? = null
    private var webViewPoolKey: String? = null
    private val imageView = ImageView(context)
    private var player: ExoPlayer? = null
    private var area: LayoutArea? = null
    private var areaKey: String = "area_${System.nanoTime()}"
    private var contents: MutableList<AreaContent> = mutableListOf()
    private var content: AreaContent? = null
    private var currentUrl: String? = null
    private var isVideoPlaylist = false
    private var playlistStarted = false
    /** Listener de transição da playlist nativa. */
    private var playlistListener: Player.Listener? = null
    private var lastPosition = -1L
    private var loadTimeout: Runnable? = null
    private var htmlLoaded = false
    private var currentIndex = -1
    private var released = false

    // ── Watchdog de renderização de WebView ──────────────────────────────────
    // Probes periódicas verificam se a página renderiza conteúdo. Em branco:
    // 1ª vez recarrega, 2ª vez recria a WebView, depois escala para restart.
    private var blankAttempts = 0
    private var scheduledProbe: Runnable? = null
    // Último contador de frames lido pelo rAF da probe — frame congelado
    // indica compositor parado.
    private var lastFrameCounter = -1L

    private class PlaylistListener(
        private val player: ExoPlayer,
        private val view: AreaPlayerView,
        private val list: List<AreaContent>,
        private val volumes: List<Boolean>
    ) : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val index = player.currentMediaItemIndex
            player.volume = volumes.getOrElse(index) { false }.toVolume()
            view.content = list.getOrNull(index)
        }
    }

    companion object {
        // Callback para escalar um restart global do player.
        @Volatile private var restartCallback: ((String) -> Unit)? = null
        // Momento (elapsedRealtime) do último restart escalado; cooldown de 30 min.
        @Volatile private var lastRestartAt = 0L
        // Total de detecções de área em branco e de áreas que não se recuperaram.
        @Volatile private var totalBlankCount = 0
        @Volatile private var unrecoverableCount = 0

        private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "avi", "mov", "m4v", "3gp", "flv", "ts")

        fun getUnrecoverableCount(): Int = unrecoverableCount

        fun getTotalBlankCount(): Int = totalBlankCount

        fun setRestartCallback(callback: ((String) -> Unit)?) {
            restartCallback = callback
        }

        /** Converte flag lógico de áudio no volume do ExoPlayer (1.0 ativa, 0.0 muda). */
        private fun Boolean.toVolume(): Float = if (this) 1.0f else 0.0f

        private fun volumeFor(volumes: List<Boolean>, index: Int): Float =
            if (index in volumes.indices) volumes[index].toVolume() else 0f
    }

    init {
        playerView.apply {
            visibility = View.GONE
            setKeepContentOnPlayerReset(true)
            setShutterBackgroundColor(Color.BLACK)
        }
        addView(playerView)

        imageView.apply {
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }
        addView(imageView)
    }

    /** Obtém a área atual associada a esta view. */
    fun getArea(): LayoutArea? = area

    /** Retorna o identificador da área (usado como chave no pool). */
    fun getAreaKey(): String = areaKey

    /** Retorna o mediaId do vídeo atualmente reproduzido (ou null se não houver). */
    fun getCurrentVideoMediaId(): String? {
        val c = content ?: return null
        return if (c.isVideo) c.mediaId else null
    }

    /** Define o conteúdo da área. */
    fun setArea(area: LayoutArea) {
        this.area = area
        areaKey = "area_${area.areaId}"
        released = false
        contents.clear()
        contents.addAll(area.contents)

        // PERFORMANCE: Obtém WebView do pool somente se realmente houver conteúdo HTML na área.
        if (area.contents.any { it.isWeb }) {
            obtainWebView()
        }

        // PERFORMANCE: Otimiza para Playlist Nativa se TODO o conteúdo for vídeo
        isVideoPlaylist = contents.isNotEmpty() && contents.all { it.isVideo }

        reset()
    }

    fun setVideoRotation(@Suppress("UNUSED_PARAMETER") rotation: Float) {
        // Rotação não é aplicada por esta view.
    }

    /** Reseta o player da área. */
    private fun reset() {
        content = null
        currentUrl = null
        currentIndex = -1
        playlistStarted = false
        cancelProbe()
        blankAttempts = 0
        lastFrameCounter = -1L
        loadTimeout?.let { mainHandler.removeCallbacks(it) }
        loadTimeout = null
        htmlLoaded = false
        // Não usa player.stop() aqui. Mantém estado na pool.
    }

    /** Retoma a área. */
    fun resume() {
        try { webView?.onResume() } catch (_: Exception) {}
        // Re-arma a probe de renderização se a área estiver exibindo HTML.
        if (content?.isWeb == true && webView?.visibility == View.VISIBLE) {
            scheduleProbe()
        }
        // Retoma o vídeo se estiver pausado (ao voltar para o app)
        try { player?.playWhenReady = true } catch (_: Exception) {}
    }

    /** Pausa a área. */
    fun pauseArea() {
        // Pausa o vídeo, cancela a probe e pausa a WebView visível
        try { player?.playWhenReady = false } catch (_: Exception) {}
        cancelProbe()
        try {
            webView?.let { wv ->
                if (wv.visibility == View.VISIBLE) wv.onPause()
            }
        } catch (_: Exception) {}
    }

    /** Indica se o vídeo visível avançou desde a última verificação. */
    fun isVideoProgressing(): Boolean {
        val p = player ?: return false
        var progressing = false
        try {
            if (playerView.visibility == View.VISIBLE && p.isPlaying) {
                val position = p.currentPosition
                progressing = position != lastPosition
                lastPosition = position
            }
        } catch (_: Exception) {}
        return progressing
    }

    /** Libera o player da área. */
    fun release() {
        if (released) return
        released = true
        cancelProbe()
        mainHandler.removeCallbacksAndMessages(null)  // retries e posts pendentes morrem com a área
        loadTimeout?.let { mainHandler.removeCallbacks(it) }
        loadTimeout = null
        playerView.player = null
        // Desfaz o listener de playlist antes de devolver o player ao pool.
        playlistListener?.let { player?.removeListener(it) }
        playlistListener = null
        // Devolve o player ao pool ANTES de remover a WebView
        player?.stop()
        player?.clearMediaItems()
        ExoPlayerPool.releaseAreaPlayer(areaKey)
        player = null

        // Recicla a WebView para o AreaWebViewPool — NÃO destrói.
        try {
            webView?.let { wv ->
                if (wv.parent == this) removeView(wv)
            }
            webView = null
            webViewPoolKey?.let { AreaWebViewPool.recycle(it) }
        } catch (e: Exception) {
            android.util.Log.e("AreaPlayerView", "Erro ao reciclar WebView da área $areaKey", e)
        }
    }

    /** Mostra conteúdo específico. */
    private fun showContent(content: AreaContent, startPositionSeconds: Long = 0) {
        if (released) return
        val previousContent = this.content
        val wasVideo = previousContent?.isVideo == true
        val wasWeb = previousContent?.isWeb == true
        val isVideo = content.isVideo
        val isWeb = content.isWeb

        this.content = content

        // Se estava em vídeo e mudou para outro tipo, para o vídeo (a surface fica com a PlayerView,
        // que a religa quando o vídeo volta)
        if (wasVideo && !isVideo) {
            android.util.Log.d("AreaPlayerView", "🛑 Parando vídeo para liberar recursos")
            player?.pause()
            player?.stop()
            playerView.visibility = View.GONE
        }

        // Se estava em web e mudou para outro tipo, limpa WebView
        if (wasWeb && !isWeb) {
            android.util.Log.d("AreaPlayerView", "🧹 Limpando WebView para liberar RAM")
            cancelProbe()
            webView?.loadUrl("about:blank")
            webView?.visibility = View.GONE
        }

        if (!content.isImage) {
            imageView.visibility = View.GONE
            // Libera bitmap do ImageView para liberar memória
            imageView.setImageDrawable(null)
        }

        when {
            content.isVideo -> showVideo(content, startPositionSeconds)
            content.isImage -> showImage(content)
            content.isWeb -> showWeb(content)
            content.isFabric -> showFabric(content)
        }
    }

    /** Inicia playlist nativa com todos os vídeos da área em loop */
    private fun startPlaylist() {
        val videos = contents.filter { it.isVideo && !it.url.isNullOrEmpty() }
        if (videos.isEmpty()) return

        playlistStarted = true
        playerView.visibility = View.VISIBLE
        imageView.visibility = View.GONE
        imageView.setImageDrawable(null)
        cancelProbe()
        webView?.visibility = View.GONE

        if (player == null) {
            player = ExoPlayerPool.getAreaPlayer(areaKey, context)
            playerView.player = player
        }

        player?.let { p ->
            // Remove listener anterior do player (pode ser instância reutilizada
            // da pool por outra área) antes de redefinir a playlist.
            playlistListener?.let { p.removeListener(it) }
            playlistListener = null

            p.stop()
            p.clearMediaItems()

            val dataSourceFactory = DefaultDataSource.Factory(context)

            // Vídeos que entraram na playlist (os inválidos são pulados): índices do ExoPlayer
            val playable = mutableListOf<AreaContent>()
            val mediaSources = videos.mapNotNull { video ->
                val url = video.url ?: return@mapNotNull null
                val mediaItem = if (url.startsWith("/") || url.startsWith("file://")) {
                    val path = url.removePrefix("file://")
                    val file = File(path)
                    if (!file.exists() || file.length() < 1024) {
                        android.util.Log.w("AreaPlayerView", "⛔ Playlist: arquivo inválido/pequeno, pulando: $path")
                        return@mapNotNull null
                    }
                    MediaItem.fromUri(Uri.fromFile(file))
                } else {
                    MediaItem.fromUri(url)
                }
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem).also { playable += video }
            }

            if (mediaSources.isEmpty()) {
                playlistStarted = false
                android.util.Log.w("AreaPlayerView", "⛔ Playlist de vídeo vazia após validação na área $areaKey")
                return
            }

            // Volumes por item (vídeos sem áudio silenciam no transition).
            val volumes = playable.map { it.audio == true }

            p.setMediaSources(mediaSources)
            p.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            p.repeatMode = Player.REPEAT_MODE_ALL
            // Volume do primeiro item já no momento de montar a fonte.
            p.volume = volumeFor(volumes, 0)
            content = playable.first()

            // Acompanha onde o ExoPlayer está na playlist e atualiza o content
            // base para refletir o vídeo que está tocando agora.
            val listener = PlaylistListener(p, this, playable, volumes)
            playlistListener = listener
            p.addListener(listener)

            p.prepare()
            p.playWhenReady = true
            android.util.Log.i("AreaPlayerView", "🎬 Playlist nativa iniciada: ${mediaSources.size} vídeos em loop (reuso de decoder, sem churn) na área $areaKey")
        } ?: run { playlistStarted = false }
    }

    /** Sincroniza o slot posicional quando não há playlist automática */
    fun syncPlaylistPosition(globalTimeSeconds: Long) {
        // PERFORMANCE: Se estamos executando uma Playlist Nativa contínua, ignoramos os disparos cronometrados do scheduler
        if (contents.isEmpty()) return
        if (isVideoPlaylist) {
            if (!playlistStarted) {
                startPlaylist()
            }
            return
        }

        val totalDurationSeconds = contents.sumOf { it.durationMs / 1000 }
        if (totalDurationSeconds == 0L) return

        val playlistTime = globalTimeSeconds % totalDurationSeconds
        var acc = 0L
        var targetContent: AreaContent? = null
        var seekPosition = 0L

        for (item in contents) {
            val dur = item.durationMs / 1000
            if (playlistTime >= acc && playlistTime < acc + dur) {
                targetContent = item
                seekPosition = playlistTime - acc
                break
            }
            acc += dur
        }

        targetContent?.let {
            if (it != content) {
                showContent(it, seekPosition)
            }
        }
    }

    fun updateContents(newArea: LayoutArea) {
        this.area = newArea
        val newList = newArea.contents
        if (newList == contents.toList()) return

        val wasPlaylist = isVideoPlaylist

        contents.clear()
        contents.addAll(newList)
        isVideoPlaylist = contents.isNotEmpty() && contents.all { it.isVideo }

        // Se mudou a natureza da área entre Playlist de Vídeo ou Mídia Única, limpa indicadores de estado
        if (isVideoPlaylist || wasPlaylist) {
            playlistStarted = false
            if (!isVideoPlaylist) {
                content = null // Força o reload no próximo syncPlaylistPosition
                // Sai da playlist nativa: solta o listener e para os vídeos antigos
                playlistListener?.let { player?.removeListener(it) }
                playlistListener = null
                player?.stop()
            }
        }
    }

    /** Define o mute da área. Retorna true se houve mudança de estado de áudio. */
    fun setAudible(audible: Boolean): Boolean {
        val p = player ?: return false
        val targetVolume = audible.toVolume()
        val currentVolume = p.volume
        val changed = targetVolume != currentVolume
        if (changed) {
            p.volume = targetVolume
            android.util.Log.i("AreaPlayerView", "🔊 Area $areaKey volume updated: ${if (audible) "UNMUTED" else "MUTED"} ($currentVolume -> $targetVolume)")
        }
        return changed
    }

    private fun showFabric(content: AreaContent) {
        val fabricUrl = content.url
        if (!fabricUrl.isNullOrEmpty()) {
            showImage(content)
        } else {
            imageView.visibility = View.VISIBLE
            imageView.setImageDrawable(null)
            val bgColor = content.backgroundColor
            if (!bgColor.isNullOrEmpty()) {
                try { imageView.setBackgroundColor(Color.parseColor(bgColor)) } catch (_: Exception) {}
            }
        }
    }

    private fun showVideo(content: AreaContent, startPositionSeconds: Long) {
        val videoUrl = content.url ?: return
        playerView.visibility = View.VISIBLE
        playVideo(videoUrl, content.audio == true, startPositionSeconds)
    }

    /** Indica se a extensão da URL (sem query e fragmento) é de vídeo. */
    private fun isVideoUrl(url: String): Boolean {
        val extension = url.substringBefore('?').substringBefore('#').substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
        return VIDEO_EXTENSIONS.contains(extension)
    }

    private fun showImage(content: AreaContent) {
        val imageUrl = content.url ?: return

        // PROTEÇÃO: URL com extensão de vídeo é tratada como vídeo, independente do tipo informado
        if (isVideoUrl(imageUrl)) {
            android.util.Log.w("AreaPlayerView", "⚠️ Conteúdo IMAGE com URL de vídeo ($imageUrl) — tratando como VIDEO na área $areaKey")
            imageView.visibility = View.GONE
            showVideo(content, 0L)
            return
        }

        imageView.visibility = View.VISIBLE
        try {
            val imageLoader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .crossfade(true)
                .allowHardware(false) // bitmap em RAM
                .listener(
                    onError = { _, result ->
                        android.util.Log.e("AreaPlayerView", "❌ Falha ao renderizar imagem na área $areaKey: $imageUrl", result.throwable)
                        try {
                            com.selronix.player.monitoring.RemoteLogger.log(
                                "error", "layout",
                                "Imagem nao renderizou na area $areaKey (${result.throwable.javaClass.simpleName}): $imageUrl"
                            )
                        } catch (_: Exception) {}
                    }
                )
                .build()
            imageLoader.enqueue(request)
        } catch (e: Exception) {
            android.util.Log.e("AreaPlayerView", "Erro ao carregar imagem", e)
        }
    }

    private fun showWeb(content: AreaContent) {
        val url = content.url ?: return
        val wv = obtainWebView()
        if (wv == null) {
            android.util.Log.e("AreaPlayerView", "showWeb sem WebView disponível na área $areaKey")
            return
        }
        wv.onResume()
        wv.visibility = View.VISIBLE
        htmlLoaded = false
        cancelProbe()
        blankAttempts = 0
        lastFrameCounter = -1L
        loadTimeout?.let { mainHandler.removeCallbacks(it) }
        val timeout = Runnable {
            if (!htmlLoaded) handleHtmlFailure()
        }
        loadTimeout = timeout
        mainHandler.postDelayed(timeout, 10_000L)

        // Resolve URL local: se for caminho de arquivo e contiver player YouTube, extrai o src do iframe
        val resolvedUrl: String = if (url.startsWith("/") || url.startsWith("file://")) {
            val filePath = url.removePrefix("file://")
            val playerUrl = HtmlUtils.findYoutubeIframeUrl(File(filePath))
            if (playerUrl != null) {
                HtmlUtils.loadYoutubeEmbed(wv, playerUrl)
                return
            }
            // File wrapper: usa a URL extraída; se for remota, só quando houver rede.
            // Caso contrário mantém o arquivo local.
            val wrapperUrl = HtmlUtils.findWrapperUrl(File(filePath))
            if (wrapperUrl != null &&
                (!(wrapperUrl.startsWith("http://") || wrapperUrl.startsWith("https://")) || isNetworkAvailable())
            ) {
                wrapperUrl
            } else {
                url // load local file directly
            }
        } else url

        val finalUrl = if (resolvedUrl.startsWith("/")) Uri.fromFile(File(resolvedUrl)).toString() else resolvedUrl

        if (HtmlUtils.isYoutubeEmbedUrl(finalUrl)) {
            HtmlUtils.loadYoutubeEmbed(wv, finalUrl)
        } else {
            wv.loadUrl(finalUrl)
        }
    }

    private fun playVideo(url: String, isAudible: Boolean, startPositionSeconds: Long) {
        if (url.startsWith("/") || url.startsWith("file://")) {
            val path = url.removePrefix("file://")
            val file = File(path)

            // Proteção contra arquivos inválidos/pequenos
            if (!file.exists() || file.length() < 1024) {
                android.util.Log.e("AreaPlayerView", "⛔ Arquivo inválido/pequeno: $path")
                return
            }
        }

        if (player == null) {
            player = ExoPlayerPool.getAreaPlayer(areaKey, context)
            playerView.player = player
        }

        // Otimização: mesmo arquivo já carregado, só ajusta volume e retoma
        if (url == currentUrl && player != null) {
            player?.let {
                it.volume = isAudible.toVolume()
                if (it.playbackState == Player.STATE_IDLE) it.prepare() // parado ao trocar de conteúdo
                if (it.playbackState == Player.STATE_ENDED || !it.isPlaying) {
                    it.seekTo(if (startPositionSeconds > 0) startPositionSeconds * 1000 else 0L)
                    it.playWhenReady = true
                }
            }
            return
        }

        currentUrl = url

        player?.let { p ->
            p.stop()
            p.clearMediaItems()

            val mediaItem = if (url.startsWith("/") || url.startsWith("file://")) {
                val path = url.removePrefix("file://")
                MediaItem.fromUri(Uri.fromFile(File(path)))
            } else {
                MediaItem.fromUri(url)
            }

            if (url.startsWith("/") || url.startsWith("file://")) {
                val dataSourceFactory = DefaultDataSource.Factory(context)
                val progressiveSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
                p.setMediaSource(progressiveSource)
            } else {
                p.setMediaItem(mediaItem)
            }

            p.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            p.volume = isAudible.toVolume()
            p.repeatMode = Player.REPEAT_MODE_ALL
            p.prepare()

            // Posição inicial aplicada como seek depois do prepare() quando > 0.
            if (startPositionSeconds > 0) {
                p.seekTo(startPositionSeconds * 1000)
            }

            p.playWhenReady = true
        }
    }

    /** Repassa logs do YouTube e nega as permissões (câmera, microfone) pedidas pela página. */
    private class PlayerChromeClient : WebChromeClient() {
        override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
            val msg = message?.message() ?: return true
            if (msg.startsWith("YT_")) android.util.Log.w("AreaPlayerView", "YouTube: $msg")
            return true // consume all console messages — no logger overhead
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            request?.deny()
        }
    }

    /** Indica se há rede ativa com acesso à internet. */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            cm.activeNetwork?.let { network ->
                cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } ?: false
        } catch (_: Exception) { false }
    }

    /** Marca que o HTML carregou com sucesso e inicia a medição. */
    private fun markPageLoaded() {
        htmlLoaded = true
        loadTimeout?.let { mainHandler.removeCallbacks(it) }
        loadTimeout = null
        injectViewport(webView)
        // NÃO zera `blankAttempts` aqui: só a probe prova que a página renderiza.
        lastFrameCounter = -1L
        scheduleProbe(first = true)
    }

    /** Injeta o JS de medição de conteúdo renderizado. */
    private fun probeRendering() {
        val wv = webView ?: return
        val c = content ?: return
        if (!c.isWeb || wv.visibility != View.VISIBLE) return

        var answered = false
        val watchdog = Runnable {
            if (!answered) {
                android.util.Log.e("AreaPlayerView", "🚨 Área $areaKey: JS não respondeu ao probe — WebView travada")
                onBlankContent("js_timeout")
            }
        }
        mainHandler.postDelayed(watchdog, 6_000L)

        try {
            wv.evaluateJavascript("""
            (function() {
                try {
                    if (!window.__ptvProbe) {
                        window.__ptvProbe = { frames: 0 };
                        var tick = function() {
                            window.__ptvProbe.frames++;
                            requestAnimationFrame(tick);
                        };
                        requestAnimationFrame(tick);
                    }
                    var b = document.body;
                    if (!b) return 'blank:nobody';
                    var w = b.scrollWidth, h = b.scrollHeight;
                    if (w <= 0 || h <= 0) return 'blank:zero';
                    if (!b.children || b.children.length === 0) {
                        var t = (b.innerText || '').trim();
                        if (t.length === 0) return 'blank:empty';
                    }
                    return 'ok:' + w + 'x' + h + ':' + window.__ptvProbe.frames;
                } catch (e) { return 'blank:err'; }
            })();
        """) { raw ->
                answered = true
                mainHandler.removeCallbacks(watchdog)
                val res = (raw ?: "null").replace("\"", "")
                when {
                    !res.startsWith("ok") -> {
                        android.util.Log.w("AreaPlayerView", "⚠️ Área $areaKey sem conteúdo renderizado: $res")
                        onBlankContent("empty_body")
                    }
                    else -> {
                        val frames = res.substringAfterLast(':').toLongOrNull() ?: -1L
                        val prev = lastFrameCounter
                        val stalled = frames >= 0 && prev >= 0 && frames == prev
                        lastFrameCounter = frames
                        if (stalled) {
                            android.util.Log.w("AreaPlayerView", "⚠️ Área $areaKey: rAF congelado em $frames — compositor parado")
                            onBlankContent("raf_stalled")
                        } else {
                            if (blankAttempts > 0) {
                                android.util.Log.i("AreaPlayerView", "✅ Área $areaKey voltou a renderizar")
                            }
                            blankAttempts = 0
                            scheduleProbe()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            answered = true
            mainHandler.removeCallbacks(watchdog)
            android.util.Log.e("AreaPlayerView", "Probe falhou na área $areaKey: ${e.message}")
            onBlankContent("probe_exception")
        }
    }

    private fun cancelProbe() {
        scheduledProbe?.let { mainHandler.removeCallbacks(it) }
        scheduledProbe = null
    }

    /** Agenda uma probe única após um atraso. */
    private fun scheduleProbe(first: Boolean = false) {
        cancelProbe()
        val r = Runnable { probeRendering() }
        scheduledProbe = r
        mainHandler.postDelayed(r, if (first) 4_000L else 20_000L)
    }

    /** Trata área em branco: recarrega, recria a WebView e, por fim, escala para restart. */
    private fun onBlankContent(reason: String) {
        if (released) return  // resposta de probe que chegou depois do release
        blankAttempts++
        totalBlankCount++
        val c = content
        android.util.Log.w("AreaPlayerView", "🩹 Área $areaKey em branco ($reason), tentativa $blankAttempts")
        when (blankAttempts) {
            1 -> {
                try { webView?.reload() } catch (_: Exception) {}
                scheduleProbe()
            }
            2 -> { recreateWebView() }
            else -> {
                android.util.Log.e("AreaPlayerView", "❌ Área $areaKey segue em branco após recriar a WebView")
                unrecoverableCount++
                try {
                    com.selronix.player.monitoring.RemoteLogger.log(
                        "warning", "layout",
                        "Área $areaKey sem renderizar HTML após 2 tentativas ($reason) — Chromium do processo inutilizável, restart necessário"
                    )
                } catch (_: Exception) {}
                blankAttempts = 0
                // Tenta exibir o conteúdo de novo após 5 s.
                if (c != null) {
                    mainHandler.postDelayed({ showContent(c) }, 5_000L)
                }
                // Escala para RESTART GLOBAL, no máximo uma vez a cada 30 min.
                val nowMs = SystemClock.elapsedRealtime()
                if (nowMs - lastRestartAt >= 30L * 60 * 1000) {
                    lastRestartAt = nowMs
                    try { restartCallback?.invoke("area $areaKey sem renderizar ($reason)") }
                    catch (e: Exception) { android.util.Log.e("AreaPlayerView", "Falha ao escalar restart: ${e.message}") }
                }
            }
        }
    }

    /** Gancho chamado ao fim de cada carregamento de página. */
    private fun onPageLoadFinished(wv: WebView?) {
    }

    /**
     * Injeta viewport com user-scalable=no para evitar zoom acidental.
     * Chamado quando a página termina de carregar.
     */
    private fun injectViewport(wv: WebView?) {
        wv?.evaluateJavascript("""
(function() {
    var viewport = document.querySelector('meta[name="viewport"]');
    if (!viewport) {
        viewport = document.createElement('meta');
        viewport.name = 'viewport';
        viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
        if (document.head) document.head.appendChild(viewport);
    }
})();
""".trimIndent(), null)
    }

    /** Controle de obtenção da WebView **/
    private fun obtainWebView(): WebView? {
        val existing = webView
        if (existing != null && existing.parent == this) return existing
        return try {
            val key = webViewPoolKey ?: areaKey
            val lease = AreaWebViewPool.acquire(key, context)
            webViewPoolKey = lease.key
            val wv = lease.webView
            wv.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            wv.visibility = View.GONE
            installWebClients(wv)
            addView(wv)
            webView = wv
            wv
        } catch (e: Exception) {
            android.util.Log.e("AreaPlayerView", "Falha ao obter WebView do pool para $areaKey: ${e.message}", e)
            null
        }
    }

    /** Substitui a WebView atual por uma nova do pool e recarrega o conteúdo web. */
    private fun recreateWebView() {
        try {
            cancelProbe()
            loadTimeout?.let { mainHandler.removeCallbacks(it) }
            loadTimeout = null
            val current = webView
            if (current != null && current.parent == this) {
                removeView(current)
            }
            webView = null
            webViewPoolKey?.let { AreaWebViewPool.discard(it) }
            val next = obtainWebView()
            if (next == null) {
                android.util.Log.e("AreaPlayerView", "Não foi possível obter WebView nova para $areaKey")
                return
            }
            android.util.Log.i("AreaPlayerView", "🔄 WebView da área $areaKey substituída por uma nova")
            // Mantém as tentativas: a WebView nova segue em branco → próxima detecção escala
            val attempts = blankAttempts
            content?.let { current -> if (current.isWeb) showContent(current) }
            blankAttempts = attempts
        } catch (e: Exception) {
            android.util.Log.e("AreaPlayerView", "Falha ao recuperar WebView da área: ${e.message}", e)
        }
    }

    /** Instala os clients da WebView. **/
    private fun installWebClients(wv: WebView) {
        try {
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    markPageLoaded()
                    onPageLoadFinished(view)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    htmlLoaded = false
                    loadTimeout?.let { mainHandler.removeCallbacks(it) }

                    val timeout = Runnable {
                        if (!htmlLoaded) handleHtmlFailure()
                    }
                    loadTimeout = timeout
                    mainHandler.postDelayed(timeout, 15_000L)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    if (request?.isForMainFrame == true) {
                        android.util.Log.w("AreaPlayerView", "WebView main-frame error: ${error?.description}")
                        handleHtmlFailure(true)
                    }
                }

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    android.util.Log.e("AreaPlayerView", "🚨 WebView renderer da área morreu — recriando")
                    mainHandler.post { recreateWebView() }
                    return true
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val target = request?.url?.toString() ?: return false
                    if (
                        target.contains("youtube.com") ||
                        target.contains("youtube-nocookie.com") ||
                        target.contains("googlevideo.com")
                    ) return false // YouTube gerencia a navegação internamente

                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            wv.webChromeClient = PlayerChromeClient()

        } catch (e: Exception) {
            android.util.Log.e("AreaPlayerView", "Erro ao instalar clients da WebView", e)
        }
    }

    /** Trata conteúdo HTML com falha real. */
    private fun handleHtmlFailure(eventual: Boolean = false) {
        loadTimeout?.let { mainHandler.removeCallbacks(it) }
        loadTimeout = null
        htmlLoaded = false

        if (!eventual) return

        // Troca a página de erro por about:blank.
        cancelProbe()
        mainHandler.post {
            try {
                if (content?.isWeb == true) {
                    webView?.loadUrl("about:blank")
                }
            } catch (_: Exception) {}
        }

        val url = content?.url
        val desc = content?.description ?: ""
        android.util.Log.w("AreaPlayerView", "⚠️ HTML da área $areaKey não carregou: $url")
        try {
            com.selronix.player.monitoring.RemoteLogger.log(
                "warning", "layout",
                "HTML nao carregou na area $areaKey ($desc): $url"
            )
        } catch (_: Exception) {}
    }
}
