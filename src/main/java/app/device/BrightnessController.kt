/*
 * Dims the app's content with a black overlay view on top of the activity's content root, whose
 * alpha comes from a brightness percent, while the window brightness override stays at none.
 * setBrightness clamps the percent, optionally saves it in "app_prefs", then switches to the UI
 * thread, where applyWindowBrightness resets the window attribute and updateDimOverlay adds,
 * reuses or removes the overlay. restoreBrightness reapplies the saved value without writing it
 * again. setBrightnessAndNotify first clears the registered listener's schedule.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Controlador de brilho do app via janela.
 */
object BrightnessController {

    /**
     * Single process-wide slot: each assignment replaces the previous listener, and null means
     * none is notified.
     */
    var listener: BrightnessScheduler? = null

    fun setBrightnessListener(listener: BrightnessScheduler?) {
        this.listener = listener
    }

    private fun applyWindowBrightness(activity: Activity, percent: Int) {
        try {
            activity.window.attributes = activity.window.attributes.apply {
                // O brilho do sistema não é alterado; o escurecimento é feito pelo overlay
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
            updateDimOverlay(activity, percent)
            android.util.Log.i("ScreenBrightness", "Brilho do app (overlay): $percent%")
        } catch (e: Exception) {
            android.util.Log.e("ScreenBrightness", "Falha ao aplicar brilho", e)
        }
    }

    private fun updateDimOverlay(activity: Activity, percent: Int) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val tag = "playtv_brightness_dim_overlay"
        // The tag lookup finds the overlay added by an earlier call, so repeated calls reuse one
        // view.
        var overlay = root.findViewWithTag<View>(tag) as? DimOverlayView

        // At 100 no dimming is needed, so the overlay is removed instead of being set to alpha 0.
        if (percent >= 100) {
            if (overlay != null) {
                root.removeView(overlay)
            }
            return
        }

        if (overlay == null) {
            overlay = DimOverlayView(activity).apply {
                this.tag = tag
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            root.addView(overlay)
        } else {
            // Keeps a reused overlay above any views added to the root after it.
            root.bringChildToFront(overlay)
        }

        overlay.visibility = View.VISIBLE
        // The alpha is the inverse of the percent: 70 gives 0.3 black, and 0 gives fully opaque
        // black.
        overlay.alpha = 1f - (percent / 100f)
    }

    fun setBrightnessAndNotify(activity: Activity, percent: Int) {
        listener?.clearSchedule()
        setBrightness(activity, percent, true)
    }

    fun setBrightness(activity: Activity, percent: Int, persist: Boolean) {
        // For example, 150 becomes 100 and -5 becomes 0.
        val clamped = percent.coerceIn(0, 100)
        if (persist) {
            activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit().putInt("screen_brightness_percent", clamped).apply()
        }
        // Deve obrigatoriamente disparar dentro da UI Thread principal
        activity.runOnUiThread {
            applyWindowBrightness(activity, clamped)
        }
    }

    fun restoreBrightness(activity: Activity) {
        val saved = getSavedBrightnessPercent(activity)
        // The -1 default used when nothing was saved fails this range check, so nothing is
        // applied.
        if (saved in 0..100) {
            setBrightness(activity, saved, persist = false)
        }
    }

    fun getSavedBrightnessPercent(context: Context): Int {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("screen_brightness_percent", -1)
    }
}
