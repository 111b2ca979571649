package app.device

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class DimOverlayView(context: Context) : FrameLayout(context) {

    /**
     * Not clickable or focusable, so D-pad focus and clicks skip it. It is also hidden from
     * accessibility along with its children.
     */
    init {
        setBackgroundColor(Color.BLACK)

        // 🔒 CRÍTICO: não interceptar input (especialmente em Android TV)
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false

        importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        // ✔ NÃO definir foco raiz da janela aqui
        // ✔ NÃO consumir input aqui
    }

    private var touchTarget: View? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Sibling bounds are in parent coordinates, while ev is relative to this view. These match
        // while the overlay fills the parent from its origin.
        val parentGroup = parent as? ViewGroup ?: return super.dispatchTouchEvent(ev)
        val myIndex = parentGroup.indexOfChild(this)
        
        // Se não temos irmãos abaixo, não consumimos
        if (myIndex <= 0) return false

        // The target is chosen only on ACTION_DOWN. Later events in the gesture follow it until UP
        // or CANCEL.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchTarget = null
            // Encontra o irmão de layout mais alto que recebeu o toque
            for (i in myIndex - 1 downTo 0) {
                val child = parentGroup.getChildAt(i)
                if (child.visibility == View.VISIBLE &&
                    ev.x >= child.left && ev.x < child.right &&
                    ev.y >= child.top && ev.y < child.bottom) {
                    touchTarget = child
                    break
                }
            }
        }

        val target = touchTarget
        if (target == null) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                touchTarget = null
            }
            return false
        }

        // Redireciona para o irmão alvo ajustando as coordenadas
        val forwardedEvent = MotionEvent.obtain(ev)
        // Converts to the target's local space: a touch at (500,300) on a sibling at left 100, top
        // 50 arrives as (400,250).
        forwardedEvent.offsetLocation(-target.left.toFloat(), -target.top.toFloat())
        
        val handled = try {
            target.dispatchTouchEvent(forwardedEvent)
        } finally {
            // The copy is always recycled, even if the target throws.
            forwardedEvent.recycle()
        }

        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchTarget = null
        }

        return handled
    }
}
