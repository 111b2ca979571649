package com.selronix.player.layout.playback

import android.content.Context
import android.content.MutableContextWrapper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

import com.selronix.player.util.WebAppInterface

/**
 * Pool de [WebView]s usados pelas áreas dos layouts.
 *
 * Reutiliza instâncias (LRU) para economizar memória e evitar recriações,
 * com uma API simples de aquisição/reciclagem.
 *
 * CHAVE: a chave identifica estavelmente a área do layout.
 */
object AreaWebViewPool {

    private const val MAX_POOL_SIZE = 8
    private const val TAG = "AreaWebViewPool"

    private class PooledWebView(
        val webView: WebView,
        val appInterface: WebAppInterface?,    // JavascriptInterface; encerrado ao destruir a entrada
        val ctxWrapper: MutableContextWrapper,
        var lastUsed: Long,
        var inUse: Boolean
    )

    /** Lease de uma instância retirada do pool. `key` é definitivo (pode ser sufixado se houver colisão). */
    class PoolLease(val key: String, val webView: WebView)

    // LRU data structure (LinkedHashMap ordenado por acesso)
    private val pool = LinkedHashMap<String, PooledWebView>(MAX_POOL_SIZE, 0.75f, true)
    private var appContext: Context? = null

    // Métricas simples
    @Volatile private var createdCount = 0
    @Volatile private var reuseCount = 0
    @Volatile private var destroyCount = 0
    @Volatile private var evictionCount = 0
    @Volatile private var unusableCount = 0
    @Volatile private var useHardwareLayer = false

    /** Obtém (ou cria) a WebView da área identificada por [preferredKey], rebindando o Context. */
    @Synchronized
    fun acquire(preferredKey: String, context: Context): PoolLease {
        if (appContext == null) {
            appContext = context.applicationContext
        }
        
        var key = preferredKey
        var suffix = 0
        while (pool[key]?.inUse == true && suffix < MAX_POOL_SIZE) {
            key = "${preferredKey}#${++suffix}"
            Log.w(TAG, "Chave de área duplicada — usando $key")
        }

        val pooled = pool[key]
        if (pooled != null) {
            // Desconecta de qualquer ViewGroup anterior
            detachFromParent(pooled.webView)
            // Atualiza o Context para a Activity atual
            pooled.ctxWrapper.setBaseContext(context)
            pooled.inUse = true
            pooled.lastUsed = System.currentTimeMillis()
            reuseCount++
            applyLayerType(pooled.webView)
            return PoolLease(key, pooled.webView)
        }

        // Evict LRU entry if necessary (todas em uso: o pool cresce, nenhuma área perde a sua)
        while (pool.size >= MAX_POOL_SIZE) {
            // Find LRU entry not in use
            val eldest = pool.entries.firstOrNull { !it.value.inUse }
            val eldestKey = eldest?.key ?: break
            val removed = pool.remove(eldestKey)
            if (removed != null) {
                Log.w(TAG, "♻️ Despejando WebView do pool (LRU): $eldestKey")
                destroyEntry(removed)
                evictionCount++
            }
        }

        // Create new WebView
        val wrappedContext = MutableContextWrapper(context)
        // Precisamos garantir que a configuração base seja feita antes de retornar
        val webView = WebView(wrappedContext)
        val appInterface = configureWebView(webView, context)
        pool[key] = PooledWebView(webView, appInterface, wrappedContext, System.currentTimeMillis(), true)
        createdCount++
        Log.i(TAG, "🆕 WebView de área criada: $key (vivas=${pool.size}, criadas=$createdCount)")
        return PoolLease(key, webView)
    }

    /** Quantidade atual de WebViews vivas no pool. */
    @Synchronized
    fun size(): Int = pool.size

    /** Descarta a entrada do pool (WebView inutilizável após falha) e marca para recriação. */
    @Synchronized
    fun discard(areaKey: String) {
        val removed = pool.remove(areaKey)
        if (removed != null) {
            Log.w(TAG, "🗑️ Descartando WebView inutilizável: $areaKey")
            destroyEntry(removed)
            unusableCount++
        }
    }

    /** Quantidade de WebViews criadas. */
    fun getCreatedCount(): Int = createdCount

    /** Quantidade de WebViews descartadas por estarem inutilizáveis. */
    fun getUnusableCount(): Int = unusableCount

    /** Quantidade de reutilizações de WebViews do pool. */
    fun getReuseCount(): Int = reuseCount

    /**
     * Recicla a WebView ao final do uso pela área.
     * Desconecta do hierarquia visual, mas MANTÉM vida para reuse.
     */
    @Synchronized
    fun recycle(areaKey: String) {
        val pooled = pool[areaKey] ?: return
        try {
            // Limpa conteúdo carregado sem matar a instância
            pooled.webView.stopLoading()
            pooled.webView.loadUrl("about:blank")
            pooled.webView.onPause()
            // Esconde ANTES de detachar
            pooled.webView.visibility = View.GONE
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao reciclar $areaKey: ${e.message}")
        }
        detachFromParent(pooled.webView)
        // Libera a Activity do Context (vaza memória se não fizer isso)
        appContext?.let { pooled.ctxWrapper.setBaseContext(it) }
        pooled.inUse = false
        pooled.lastUsed = System.currentTimeMillis()
    }

    /** Define o tipo de camada (Layer) da WebView (Hardware ou nenhuma). */
    fun applyLayerType(view: WebView) {
        try {
            view.setLayerType(if (useHardwareLayer) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE, null)
        } catch (e: Exception) {
            // Ignora erros de layer type
        }
    }

    /** Libera todas as WebViews vivas e o Context Ref (chamar no shutdown/onDestroy). */
    @Synchronized
    fun releaseAll() {
        if (pool.isEmpty()) return
        Log.i(TAG, "🧹 Liberando ${pool.size} WebViews de área")
        pool.values.forEach { destroyEntry(it) }
        pool.clear()
        appContext = null
    }

    /**
     * Configuração base da WebView usada no Pool.
     */
    fun configureWebView(webView: WebView, context: Context): WebAppInterface? {
        var appInterface: WebAppInterface? = null
        try {
            // 1. Configurações de Layout base
            webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            webView.visibility = View.GONE
            
            // 2. Bridge & JS
            appInterface = WebAppInterface(context.applicationContext)
            webView.addJavascriptInterface(appInterface, "AndroidTTS")
            
            val settings = webView.settings
            
            // 3. JavaScript
            settings.javaScriptEnabled = true
            
            settings.domStorageEnabled = true
            
            // 4. Arquivos
            settings.allowFileAccess = true
            @Suppress("DEPRECATION")
            settings.allowFileAccessFromFileURLs = true
            @Suppress("DEPRECATION")
            settings.allowUniversalAccessFromFileURLs = true
            settings.allowContentAccess = true
            
            // 5. Mídia
            settings.mediaPlaybackRequiresUserGesture = false
            
            // 6. Rede & Cache
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            
            // 7. Viewport & Zoom
            settings.setSupportZoom(false)
            settings.setBuiltInZoomControls(false)
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            
            // 8. Renderização
            webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // Hardware se habilitado, senão nenhuma camada.
            applyLayerType(webView)
            
        } catch (e: Exception) {
            Log.e(TAG, "Erro na configuração base da WebView: ${e.message}", e)
        }
        return appInterface
    }

    private fun detachFromParent(webView: WebView) {
        try {
            (webView.parent as? ViewGroup)?.removeView(webView)
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao destacar WebView do pai: ${e.message}")
        }
    }

    private fun destroyEntry(pooled: PooledWebView) {
        detachFromParent(pooled.webView)
        try {
            pooled.appInterface?.shutdown()
        } catch (e: Exception) { /* best-effort */ }
        try {
            pooled.webView.stopLoading()
            pooled.webView.webChromeClient = null
            pooled.webView.loadUrl("about:blank")
            pooled.webView.removeAllViews()
            pooled.webView.destroy()
            destroyCount++
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao destruir WebView do pool: ${e.message}")
        }
        // Desconecta o contexto para evitar vazamento
        appContext?.let { pooled.ctxWrapper.setBaseContext(it) }
    }
}
