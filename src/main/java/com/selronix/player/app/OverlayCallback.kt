/*
 * Wraps the activity as a four-argument function, so overlay requests can be passed around as
 * plain callbacks and shown on the UI thread.
 */
package com.selronix.player.app

/**
 * Callback object for overlay display events.
 */
class OverlayCallback(private val activity: PlayerActivity) : (String, Long, String?, String?) -> Unit {
    override fun invoke(text: String, durationMs: Long, userName: String?, title: String?) {
        activity.runOnUiThread {
            try {
                activity.showOverlay(text, durationMs, userName, title)
            } catch (e: Exception) {
                // Errors are logged, not rethrown, so they cannot escape onto the UI thread.
                android.util.Log.e("PlayerActivity", "Erro mostrando overlay: ${e.message}", e)
            }
        }
    }
}
