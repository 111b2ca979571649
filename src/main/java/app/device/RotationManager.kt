package app.device

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Gerencia a rotação do container raiz conforme o formato da tela.
 *
 * - H: sem rotação
 * - VD: Rotação de 90° no sentido horário
 * - VE: Rotação de 270° no sentido horário
 */
class RotationManager(private val context: Context) {

    private val windowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    
    // Rastreia a rotação atual para evitar aplicações redundantes
    private var currentFormat: String = "H"
    /**
     * Stays false until the first rotation or reset runs. This lets an initial H skip all layout
     * work.
     */
    private var rotationApplied = false

    /**
     * Formatos suportados: H, VD, VE
     */
    internal fun mapToFormat(formato: String?): String {
        // Matching is case-insensitive. Null, empty and unknown values all map to H, and "V" maps
        // to VE.
        if (formato.isNullOrEmpty()) return "H"

        return when (formato.uppercase()) {
            // VD (Rotação 90°)
            // Aliases: VERTICAL_RIGHT
            "VERTICAL_RIGHT", "VD" -> "VD"

            // VE (Rotação 270°)
            // Aliases: VERTICAL_LEFT, VERTICAL, V
            "VERTICAL_LEFT", "VERTICAL", "V", "VE" -> "VE"
            // Todos os outros formatos -> H (sem rotação)
            else -> "H"
        }
    }

    /**
     * Aplica a rotação de acordo com o formato.
     *
     * @param rootContainer A view raiz (container) a ser rotacionada
     * @param formato Formato a ser aplicado (H, VD, VE, etc)
     */
    fun applyRotation(rootContainer: FrameLayout, formato: String?) {
        val targetFormat = mapToFormat(formato)

        // Se H e nunca foi rotacionado, nada a fazer
        if (targetFormat == "H" && !rotationApplied) {
            Log.d("ScreenRotationManager", "Formato H sem rotação prévia - nenhuma modificação necessária")
            return
        }

        // Se já aplicou o mesmo formato, não repetir
        if (targetFormat == currentFormat && rotationApplied) {
            Log.d("ScreenRotationManager", "Formato $targetFormat já aplicado - pulando")
            return
        }

        // Verificar dimensões reais da tela
        val displayMetrics = getRealDisplayMetrics()
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        // Segurança: aguarda layout válido
        if (screenWidth == 0 || screenHeight == 0 || rootContainer.width == 0 || rootContainer.height == 0) {
            Log.w("ScreenRotationManager", "Dimensões inválidas (Screen: ${screenWidth}x${screenHeight}, Container: ${rootContainer.width}x${rootContainer.height}). Postando para depois.")
            // Retries on the next frame with the same input, repeating until both the screen and
            // the container have a size.
            rootContainer.post { applyRotation(rootContainer, formato) }
            return
        }

        Log.d("ScreenRotationManager", "Aplicando rotação: $targetFormat em tela ${screenWidth}x${screenHeight} (anterior: $currentFormat)")

        // Reseta transformações anteriores do container inteiro
        resetTransform(rootContainer)

        when (targetFormat) {
            "VD" -> rotateLayout90(rootContainer, screenWidth, screenHeight)
            "VE" -> rotateLayout270(rootContainer, screenWidth, screenHeight)
            else -> resetLayout(rootContainer)
        }

        rotationApplied = true
        currentFormat = targetFormat

        // Bloqueia eventos de movimento táctil indesejados
        if (targetFormat != "H") {
            // The touch listener is left in place if the format later returns to H.
            blockMoveEvents(rootContainer)
        }
    }

    /**
     * Rotação para formato VD (90° no sentido horário), trocando largura e altura do container.
     */
    private fun rotateLayout90(layout: FrameLayout, screenWidth: Int, screenHeight: Int) {
        // With pivot (0,0), a 90° clockwise turn puts the content at negative x. On a 1920x1080
        // screen the 1080x1920 container spans x -1920..0, and translationX 1920 moves it back to
        // 0..1920.
        layout.pivotX = 0f
        layout.pivotY = 0f
        layout.rotation = 90f
        layout.translationX = screenWidth.toFloat()
        layout.translationY = 0f
        layout.layoutParams = FrameLayout.LayoutParams(screenHeight, screenWidth)
        layout.requestLayout()
    }

    /**
     * Rotação para formato VE (270° no sentido horário), trocando largura e altura do container.
     */
    private fun rotateLayout270(layout: FrameLayout, screenWidth: Int, screenHeight: Int) {
        // A 270° turn about (0,0) puts the content at negative y. On a 1920x1080 screen it spans y
        // -1080..0, and translationY 1080 moves it back to 0..1080.
        layout.pivotX = 0f
        layout.pivotY = 0f
        layout.rotation = 270f
        layout.translationX = 0f
        layout.translationY = screenHeight.toFloat()
        layout.layoutParams = FrameLayout.LayoutParams(screenHeight, screenWidth)
        layout.requestLayout()
    }

    /**
     * Reset de container para voltar a orientação horizontal padrão.
     */
    private fun resetLayout(layout: FrameLayout) {
        layout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layout.requestLayout()
    }

    /**
     * Captura as dimensões reais da tela, incluindo as barras do sistema.
     */
    private fun getRealDisplayMetrics(): DisplayMetrics {
        // Real metrics include the system bars, so the rotated container covers the full panel.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }

    /**
     * Desativa a rolagem e consome os eventos de movimento (ACTION_MOVE) da view.
     */
    private fun blockMoveEvents(view: View) {
        view.isScrollContainer = false
        view.overScrollMode = View.OVER_SCROLL_NEVER
        // Only ACTION_MOVE is consumed; down, up and other actions still reach the view.
        view.setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_MOVE
        }
    }

    /**
     * Repõe as transformações (rotação, translação, escala e pivô) da view.
     */
    private fun resetTransform(view: View) {
        view.rotation = 0f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        view.pivotX = 0f
        view.pivotY = 0f
    }

    companion object
}
