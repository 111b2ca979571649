package app.tv

import android.app.Activity
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View

import androidx.media3.ui.PlayerView

/**
 * TvNavController - Controlador de navegação para Android TV
 * 
 * Esta classe gerencia a navegação e entrada do controle remoto
 * para a PlayerView no Android TV.
 */
class TvNavController(private val activity: Activity) {
    
    private val tag = "TVNavController"
    private var playerView: PlayerView? = null
    
    // Listener para ações de navegação
    private var onLeftListener: (() -> Unit)? = null
    private var onRightListener: (() -> Unit)? = null
    private var onCenterListener: (() -> Unit)? = null
    private var onBackListener: (() -> Boolean)? = null
    
    /**
     * Verifica se estamos em modo Android TV
     */
    fun isTvMode(): Boolean {
        return (activity.resources.configuration.uiMode and
                Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    }
    
    /**
     * Associa o controlador a uma PlayerView
     */
    fun attachPlayerView(view: PlayerView) {
        // Replaces any key listener already on the view.
        playerView = view
        
        // Configura listeners
        view.setOnKeyListener { v, keyCode, event ->
            handleKeyEvent(v, keyCode, event)
        }
    }
    
    /**
     * Processa eventos de teclas para navegação em TV
     */
    private fun handleKeyEvent(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled, and up events pass on. A held key repeats ACTION_DOWN,
        // so listeners fire repeatedly.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        
        return when (keyCode) {
            // Left and right are consumed even when no listener is set, which stops the view's
            // default focus movement for these keys.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                onLeftListener?.invoke()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                onRightListener?.invoke()
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE -> {
                onCenterListener?.invoke()
                true
            }
            else -> false
        }
    }
    
    /**
     * Manipula o evento de tecla Back do controle remoto
     * 
     * @return true se o evento foi consumido, false caso contrário
     */
    fun handleBackKey(keyCode: Int, event: KeyEvent, isCustomControlsVisible: Boolean): Boolean {
        // Outside TV mode, or for any other key or action, this returns false so the caller falls
        // back to normal back handling.
        if (!isTvMode() || event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
            return false
        }
        
        // Se os controles customizados estão visíveis, consome o evento
        if (isCustomControlsVisible) {
            // While custom controls are visible, back is swallowed without calling the listener.
            return true
        }
        
        // Executa ação de back personalizada se configurada
        return onBackListener?.invoke() ?: false
    }
    
    /**
     * Define listener para quando o botão DPAD_CENTER, ENTER ou SPACE é pressionado
     */
    fun setOnCenterListener(listener: () -> Unit) {
        onCenterListener = listener
    }
    
    /**
     * Define listener para quando o botão BACK é pressionado
     * 
     * O listener retorna true se o botão voltar foi tratado, false caso contrário
     */
    fun setOnBackListener(listener: () -> Boolean) {
        onBackListener = listener
    }
}
