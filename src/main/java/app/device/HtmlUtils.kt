package app.device

import android.util.Log
import android.webkit.WebView
import java.io.File
import java.util.regex.Pattern

/**
 * Utilitários para análise de arquivos HTML do cache.
 * Detecta iframes YouTube, wrappers e RSS feeds.
 */
object HtmlUtils {

    // Padrão para extrair src de iframe
    private val iframeSrcPattern = Pattern.compile(
        """<iframe\s+[^>]*src\s*=\s*["']([^"']+)["']""",
        Pattern.CASE_INSENSITIVE
    )

    // Padrão para extrair videoId de URL YouTube embed
    private val youtubeEmbedIdPattern = Pattern.compile(
        """(?:youtube\.com/embed/|youtube-nocookie\.com/embed/)([a-zA-Z0-9_-]{11})""",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Verifica se o arquivo HTML contém um iframe com src do YouTube.
     * Se encontrar, retorna a URL de embed do YouTube para carregamento direto.
     * Esta é uma verificação leve que lê apenas os primeiros 50000 caracteres do arquivo.
     */
    fun findYoutubeIframeUrl(file: File): String? {
        // Returns the first YouTube embed src within the first 50000 characters. Returns null for
        // a missing file, no match or a read error.
        if (!file.exists()) return null
        
        try {
            val content = file.inputStream().reader(Charsets.UTF_8).use { reader ->
                val buffer = CharArray(50000) // ler apenas os primeiros 50000 caracteres
                val read = reader.read(buffer)
                if (read > 0) String(buffer, 0, read) else ""
            }
            
            val matcher = iframeYoutubePattern.matcher(content)
            if (matcher.find()) {
                // HTML attributes encode & as &amp;. Decoding turns "…/embed/ID?mute=0&amp;loop=1"
                // into "…?mute=0&loop=1", which parseQueryParams can split.
                return matcher.group(1)?.replace("&amp;", "&")
            }
        } catch (e: Exception) {
            Log.e("HtmlUtils", "Erro ao procurar iframe YouTube no HTML", e)
        }
        return null
    }

    // Padrão para detectar iframe com src do YouTube
    private val iframeYoutubePattern = Pattern.compile(
        """<iframe[^>]*src\s*=\s*["']([^"']*(?:youtube\.com|youtube-nocookie\.com)/embed/[^"']+)["']""",
        Pattern.CASE_INSENSITIVE
    )

    // Padrão para window.location redirect
    private val locationRedirectPattern = Pattern.compile(
        """window\.location(?:\.href)?\s*=\s*["'](https?://[^"']+)["']""",
        Pattern.CASE_INSENSITIVE
    )

    // RSS markers
    private val rssMarkers = listOf(
        """name="rss-source"""",
        """name="rss-feed-id"""",
        """name="rss-version""""
    )

    /**
     * Verifica se o arquivo HTML é um wrapper contendo apenas uma URL.
     * Só considera arquivos pequenos (< 4KB) e procura por:
     * 1. Classe "slideshow-container" ou tag <iframe> + <iframe src="...">
     * 2. window.location.href/location = 'url' (redirect)
     * 
     * Se encontrar, retorna a URL para carregamento direto via WebView.
     * Ignora arquivos que são RSS feeds (têm meta "name="rss-source"").
     */
    fun findWrapperUrl(file: File): String? {
        if (!file.exists()) return null
        
        try {
            val content = file.inputStream().reader(Charsets.UTF_8).use { reader ->
                val buffer = CharArray(50000) // ler apenas os primeiros 50000 caracteres
                val read = reader.read(buffer)
                if (read > 0) String(buffer, 0, read) else ""
            }
            val fileSize = file.length()

            // Ignorar RSS feeds
            if (containsRssMarker(content, fileSize)) return null

            // Wrappers são arquivos pequenos
            if (fileSize >= 4096L) return null

            // === Padrão 1: slideshow-container ou iframe ===
            val hasSlideshow = content.contains("slideshow-container", ignoreCase = false)
            val hasIframe = content.contains("<iframe", ignoreCase = true)
            val hasLocationRedirect = content.contains("window.location", ignoreCase = true)

            // An iframe src wins over a redirect when both are present. If the iframe has no
            // matching src, the redirect is tried only when slideshow or window.location is
            // present.
            if (hasSlideshow || hasIframe) {
                val matcher = iframeSrcPattern.matcher(content)
                if (matcher.find()) {
                    val url = matcher.group(1) ?: return null
                    Log.i("HtmlUtils", "✅ Wrapper detectado (iframe, $fileSize bytes). URL: $url")
                    return url
                }
            }

            // === Padrão 2: window.location.href / location = 'url' ===
            if (hasSlideshow || hasLocationRedirect) {
                // Only quoted absolute http(s) URLs match. A relative redirect gives null.
                val matcher = locationRedirectPattern.matcher(content)
                if (matcher.find()) {
                    val url = matcher.group(1) ?: return null
                    Log.i("HtmlUtils", "✅ Wrapper detectado (location redirect, $fileSize bytes). URL: $url")
                    return url
                }
            }

            return null
        } catch (e: Exception) {
            Log.e("HtmlUtils", "Erro ao analisar HTML wrapper", e)
        }
        return null
    }

    /**
     * Verifica se o conteúdo contém algum marcador de RSS feed.
     */
    private fun containsRssMarker(content: String, fileSize: Long): Boolean {
        // Any one of the three meta markers is enough, matched case-insensitively.
        return rssMarkers.any { content.contains(it, ignoreCase = true) }
    }

    /**
     * Verifica se a URL é um embed do YouTube.
     */
    fun isYoutubeEmbedUrl(url: String): Boolean {
        return url.contains("youtube.com/embed/", ignoreCase = false) ||
               url.contains("youtube-nocookie.com/embed/", ignoreCase = false)
    }

    /**
     * Carrega um embed do YouTube na WebView via página própria com a IFrame API.
     * Retorna false se não for possível extrair o videoId da URL.
     */
    fun loadYoutubeEmbed(webView: WebView, embedUrl: String): Boolean {
        val videoId = extractVideoId(embedUrl) ?: return false
        val params = parseQueryParams(embedUrl)
        // The base URL sets the page origin. The player passes window.location.origin as origin
        // and widget_referrer.
        webView.loadDataWithBaseURL("https://player.example/", buildPlayerHtml(videoId, params), "text/html", "UTF-8", null)
        // Sound only when the URL says mute=0. A missing or other mute value counts as muted, as
        // in buildPlayerHtml.
        val soundLabel = if (params["mute"]?.toIntOrNull() == 0) "som" else "mudo"
        Log.i("HtmlUtils", "🎬 YouTube carregado via IFrame API (videoId=$videoId, $soundLabel)")
        return true
    }

    /**
     * Extrai o videoId de uma URL de embed do YouTube.
     */
    fun extractVideoId(url: String): String? {
        // Uses find rather than a full match, so a query string may follow the 11-character id.
        // For example, "…/embed/abcdefghijk?mute=0" yields "abcdefghijk".
        val matcher = youtubeEmbedIdPattern.matcher(url)
        return if (matcher.find()) matcher.group(1) else null
    }

    /**
     * Constrói página HTML completa com YouTube IFrame API.
     * Se a API falhar, a página redireciona para o embed youtube-nocookie.
     */
    private fun buildPlayerHtml(videoId: String, params: Map<String, String>): String {
        // videoId sits inside a quoted JS literal. The only caller passes an id matched by
        // youtubeEmbedIdPattern, whose characters include no quote. The player always starts
        // muted, because browsers generally autoplay only muted media, and unmutes 800 ms after
        // ready when wantSound is set. doFallback runs at most once, whether from the 6 s timer, a
        // script error or a player error.
        val wantSound = params["mute"]?.toIntOrNull() == 0
        // Loop defaults on: an absent or non-numeric loop gives true, "1" gives true and any other
        // number gives false.
        val wantLoop = params["loop"]?.toIntOrNull()?.let { it == 1 } ?: true
        // Controls appear only with controls=1. This value goes in as 1/0, while the two flags
        // above go in as JS true/false.
        val wantControls = params["controls"]?.toIntOrNull() == 1

        // HTML completo com YouTube IFrame API
        return """<!DOCTYPE html>
<html><head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<style>
*{margin:0;padding:0;box-sizing:border-box}
html,body{width:100%;height:100%;overflow:hidden;background:#000}
#player-wrap{position:absolute;top:0;left:0;width:100%;height:100%;z-index:1}
#player{width:100%;height:100%}
#loader{position:absolute;top:0;left:0;width:100%;height:100%;z-index:2;
  display:flex;flex-direction:column;align-items:center;justify-content:center;
  background:#000;transition:opacity .4s ease}
#loader.hide{opacity:0;pointer-events:none}
.spinner{width:40px;height:40px;border:3px solid rgba(255,255,255,.15);
  border-top-color:#ff0000;border-radius:50%;
  animation:spin .8s linear infinite}
@keyframes spin{to{transform:rotate(360deg)}}
.loader-icon{width:36px;height:26px;margin-bottom:14px;opacity:.9}
.loader-text{color:rgba(255,255,255,.6);font-family:Arial,sans-serif;
  font-size:12px;margin-top:12px;letter-spacing:.5px}
</style>
</head><body>
<div id="loader">
  <svg class="loader-icon" viewBox="0 0 68 48" xmlns="http://www.w3.org/2000/svg">
    <path d="M66.5 7.7c-.8-2.9-2.5-5.4-5.4-6.2C55.8.1 34 0 34 0S12.2.1 6.9 1.6c-3 .7-4.6 3.2-5.4 6.1C.1 13 0 24 0 24s0 11 1.5 16.3c.8 2.9 2.5 5.4 5.4 6.2C12.2 47.9 34 48 34 48s21.8-.1 27.1-1.6c3-.7 4.6-3.2 5.4-6.1C68 35 68 24 68 24s0-11-1.5-16.3z" fill="#FF0000"/>
    <path d="M45 24L27 14v20" fill="#fff"/>
  </svg>
  <div class="spinner"></div>
  <div class="loader-text">Carregando</div>
</div>
<div id="player-wrap"><div id="player"></div></div>
<script>
var VID='${videoId}';
var WANT_SOUND=${wantSound};
var WANT_LOOP=${wantLoop};
var WANT_CONTROLS=${if (wantControls) 1 else 0};
var fallbackDone=false;

function hideLoader(){
  var l=document.getElementById('loader');
  if(l){l.classList.add('hide');setTimeout(function(){l.style.display='none'},500)}
}

var tag=document.createElement('script');
tag.src='https://www.youtube.com/iframe_api';
tag.onerror=function(){console.log('YT_API_LOAD_FAILED');hideLoader();doFallback()};
document.head.appendChild(tag);

var apiTimer=setTimeout(function(){
  console.log('YT_API_TIMEOUT');
  hideLoader();
  doFallback();
},6000);

function onYouTubeIframeAPIReady(){
  clearTimeout(apiTimer);
  try{
    new YT.Player('player',{
      videoId:VID,
      playerVars:{
        autoplay:1,
        mute:1,
        controls:WANT_CONTROLS,
        rel:0,
        fs:0,
        showinfo:0,
        modestbranding:1,
        playsinline:1,
        loop:WANT_LOOP?1:0,
        playlist:VID,
        enablejsapi:1,
        origin:window.location.origin,
        widget_referrer:window.location.origin
      },
      events:{
        onReady:function(e){
          console.log('YT_READY');
          hideLoader();
          e.target.playVideo();
          if(WANT_SOUND){
            setTimeout(function(){
              try{e.target.unMute();e.target.setVolume(100)}catch(x){}
            },800);
          }
        },
        onError:function(e){
          console.log('YT_ERROR:'+e.data);
          hideLoader();
          doFallback();
        },
        onStateChange:function(e){
          if(e.data===0&&WANT_LOOP){e.target.seekTo(0);e.target.playVideo()}
        }
      }
    });
  }catch(err){
    console.log('YT_INIT_ERROR:'+err);
    hideLoader();
    doFallback();
  }
}

function doFallback(){
  if(fallbackDone)return;
  fallbackDone=true;
  console.log('YT_FALLBACK:nocookie_redirect');
  window.location.href='https://www.youtube-nocookie.com/embed/'+VID+
    '?autoplay=1&mute='+(WANT_SOUND?0:1)+
    '&loop='+(WANT_LOOP?1:0)+'&playlist='+VID+
    '&controls='+WANT_CONTROLS+
    '&rel=0&modestbranding=1&playsinline=1&enablejsapi=1';
}
</script></body></html>"""
    }

    /**
     * Parseia parâmetros de query string de uma URL.
     */
    private fun parseQueryParams(url: String): Map<String, String> {
        val params = mutableMapOf<String, String>()
        // Same &amp; decoding as the iframe URL, so the pairs split correctly.
        val cleanUrl = url.replace("&amp;", "&")
        val queryIndex = cleanUrl.indexOf('?')
        if (queryIndex >= 0) {
            val queryString = cleanUrl.substring(queryIndex + 1)
            // Pairs without "=" are dropped, a repeated key keeps its last value, and values are
            // not URL-decoded. For example, "mute=0&loop=1&x" gives {mute=0, loop=1}.
            for (param in queryString.split("&")) {
                val parts = param.split("=", limit = 2)
                if (parts.size == 2) {
                    params[parts[0]] = parts[1]
                }
            }
        }
        return params
    }
}
