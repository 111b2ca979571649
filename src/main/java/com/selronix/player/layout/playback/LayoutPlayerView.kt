package com.selronix.player.layout.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.models.LayoutArea

/**
 * A View that plays a [Layout] by managing multiple AreaPlayerViews.
 */
class LayoutPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val areaViews = mutableListOf<AreaPlayerView>()
    private val handler = Handler(Looper.getMainLooper())
    private var onEnded: (() -> Unit)? = null
    private var running = false
    private var startTimeMillis = 0L
    private var durationSeconds = 0L
    // Momento da pausa (0 = tocando): o tempo pausado não conta na duração do layout
    private var pausedAtMillis = 0L

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            val elapsedSec = (System.currentTimeMillis() - startTimeMillis) / 1000
            if (elapsedSec >= durationSeconds) {
                Log.d("LayoutPlayerView", "⏱️ Layout ended after ${elapsedSec}s (duration: ${durationSeconds}s)")
                stopLayout()
                onEnded?.invoke()
                return
            }

            // Sync each area playlist position
            areaViews.forEach { it.syncPlaylistPosition(elapsedSec) }

            // Heartbeat: se qualquer área está avançando a reprodução, notifica o progresso
            var anyPlaying = false
            areaViews.forEach { if (it.isVideoProgressing()) anyPlaying = true }
            if (anyPlaying) {
                AreaProgressTracker.onProgress()
            }

            handler.postDelayed(this, 200) // Check 5x per second
        }
    }

    fun playLayout(layout: Layout, onEnded: () -> Unit) {
        stopLayout() // Clear previous content
        
        this.onEnded = onEnded
        this.durationSeconds = layout.syncRules.totalDuration.takeIf { it > 0 } ?: 10L

        // 1. Determine Target Dimensions
        val parentView = (parent as? View)
        val containerWidth = if (parentView != null && parentView.width > 0) {
            parentView.width
        } else {
            resources.displayMetrics.widthPixels
        }
        
        val containerHeight = if (parentView != null && parentView.height > 0) {
            parentView.height
        } else {
            resources.displayMetrics.heightPixels
        }

        val (layoutW, layoutH) = parseResolution(layout.screenConfig.resolution)
        val formato = layout.screenConfig.formato
        val isRotatedLayout = layout.screenConfig.isRotatedLayout
        
        var finalW = containerWidth
        var finalH = containerHeight

        // Se não tiver parent view (ex: root), tentamos forçar a orientação pela resolução se necessário
        if (parentView == null || parentView.width == 0) {
            if (isRotatedLayout) {
               // Inverte se for rotação manual
               val temp = finalW
               finalW = finalH
               finalH = temp
            }
        }

        // 2. Determine Rotation Logic strictly by Format (V=270, VD=90, VE=270)
        val videoRotation = when (formato?.uppercase()) {
            "VERTICAL", "V", "VERTICAL_LEFT", "VE" -> 270f
            "VERTICAL_RIGHT", "VD" -> 90f
            else -> 0f // Horizontal or null
        }

        // 3.1 Validar decoders simultâneos
        val maxDecoders = com.selronix.player.playback.ExoPlayerPool.getMaxSimultaneousVideoAreas(context)
        val areasComVideo = layout.areas.filter { area ->
            area.contents.any { it.isVideo }
        }
        if (areasComVideo.size > maxDecoders) {
            android.util.Log.w("LayoutPlayerView",
                "⚠️ Layout tem ${areasComVideo.size} áreas com vídeo, " +
                "mas o dispositivo suporta apenas $maxDecoders decoders simultâneos. " +
                "Áreas excedentes podem ter falha de reprodução.")
        }

        Log.d("LayoutPlayerView", "▶️ Iniciando layout: ${layout.name} | Formato: $formato | Resolução: ${layout.screenConfig.resolution} | Duração: ${durationSeconds}s")
        Log.d("LayoutPlayerView", "📦 Container: ${finalW}x${finalH} | Video Rotation: $videoRotation")
        Log.d("LayoutPlayerView", "📊 Áreas total: ${layout.areas.size} | Áreas com vídeo: ${areasComVideo.size} | Max decoders: $maxDecoders")
        // 3.5 Prepara escala
        val scaleX = finalW.toFloat() / layoutW.toFloat()
        val scaleY = finalH.toFloat() / layoutH.toFloat()

        Log.d("LayoutPlayerView", "📊 Escala Final -> X: $scaleX | Y: $scaleY")

        // 4. Create AreaPlayerViews
        layout.areas.sortedWith(ZIndexComparator()).forEach { area ->
            val areaView = AreaPlayerView(context).apply {
                setArea(area)
                setVideoRotation(videoRotation)
            }
            
            // Configura margens na View do Container para mapear o frame de Layout Configurado
            val left = (area.position.x * scaleX).toInt()
            val top = (area.position.y * scaleY).toInt()
            val width = (area.position.width * scaleX).toInt()
            val height = (area.position.height * scaleY).toInt()
            
            val params = LayoutParams(width, height).apply {
                leftMargin = left
                topMargin = top
            }
            
            addView(areaView, params)
            areaViews.add(areaView)
        }

        running = true
        startTimeMillis = System.currentTimeMillis()
        tickRunnable.run()
    }

    fun pauseAreas() {
        if (running && pausedAtMillis == 0L) {
            pausedAtMillis = System.currentTimeMillis()
            handler.removeCallbacks(tickRunnable)
        }
        areaViews.forEach { area ->
            try { area.pauseArea() } catch (_: Exception) {}
        }
    }

    fun resumeAreas() {
        if (pausedAtMillis > 0L) {
            startTimeMillis += System.currentTimeMillis() - pausedAtMillis
            pausedAtMillis = 0L
            tickRunnable.run()  // sai sozinho se o layout parou
        }
        areaViews.forEach { area ->
            try { area.resume() } catch (_: Exception) {}
        }
    }

    fun stopLayout() {
        running = false
        pausedAtMillis = 0L
        handler.removeCallbacks(tickRunnable)
        
        if (areaViews.isNotEmpty()) {
            areaViews.forEach { 
                try { it.release() } catch (e: Exception) { Log.e("LayoutPlayerView", "Erro ao liberar área: ${e.message}") }
            }
            areaViews.clear()
        }
        
        // Remove explicitamente todas as views restantes
        if (childCount > 0) {
            removeAllViews()
        }

        // Reseta o Container para sair de modo Vertical/Rotacionado imediatamente
        rotation = 0f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        pivotX = 0f
        pivotY = 0f

        val lp = layoutParams as? LayoutParams
        if (lp != null) {
            lp.width = LayoutParams.MATCH_PARENT
            lp.height = LayoutParams.MATCH_PARENT
            layoutParams = lp
        } else {
            // Cria um novo params fullscreen se não houver um compatível
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }
        requestLayout()
    }

    fun setAudioForMedia(mediaId: String, audible: Boolean): Boolean {
        var applied = false
        areaViews.forEach { areaView ->
            if (areaView.getCurrentVideoMediaId() == mediaId) {
                val ok = areaView.setAudible(audible)
                if (ok) {
                    applied = true
                    Log.i("LayoutPlayerView", "🔊 Layout area audio updated for media $mediaId: ${if (audible) "ON" else "OFF"}")
                }
            }
        }
        return applied
    }

    /**
     * Hot-swap: atualiza o conteúdo das áreas em tempo real.
     * Condições:
     * - Mesmo número de áreas
     * - Mesma posição/tamanho de cada área (correspondência por areaId)
     * Se alguma condição falhar, retorna false.
     * @return true se o hot-swap foi aplicado com sucesso
     */
    fun hotSwapLayout(layout: Layout): Boolean {
        if (!running || areaViews.isEmpty()) return false
        if (layout.areas.size != areaViews.size) return false

        // Mapeia novas áreas pelo areaId
        val newAreasMap = layout.areas.associateBy { "area_${it.areaId}" }

        // Verifica se posições/tamanhos são idênticos para todas as áreas existentes
        val allMatch = areaViews.all { view ->
            val newArea = newAreasMap[view.getAreaKey()] ?: return false
            val oldArea = view.getArea()
            oldArea?.position?.x == newArea.position.x &&
            oldArea?.position?.y == newArea.position.y &&
            oldArea?.position?.width == newArea.position.width &&
            oldArea?.position?.height == newArea.position.height
        }
        if (!allMatch) return false

        // Aplica o novo conteúdo em todas as AreaPlayerViews
        areaViews.forEach { view ->
            val newArea = newAreasMap[view.getAreaKey()] ?: return@forEach
            view.updateContents(newArea)
        }

        durationSeconds = layout.syncRules.totalDuration.takeIf { it > 0 } ?: 10L
        Log.i("LayoutPlayerView", "🔀 Hot-swap aplicado: conteúdos atualizados em tempo real (ciclo ${durationSeconds}s)")
        return true
    }

    fun parseResolution(res: String): Pair<Int, Int> {
        return try {
            val parts = res.split("x")
            parts[0].toInt() to parts[1].toInt()
        } catch (e: Exception) {
            1920 to 1080
        }
    }

    private class ZIndexComparator : Comparator<LayoutArea> {
        override fun compare(a: LayoutArea, b: LayoutArea): Int =
            compareValues(a.zIndex, b.zIndex)
    }
}
