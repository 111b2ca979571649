/*
 * Toggles the scheduler's pause state on the UI thread, logging any exception instead of passing
 * it to the caller.
 */
package com.selronix.player.app

class TogglePauseAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                activity.scheduler.togglePause()
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Erro ao alternar pause", e)
            }
        }
    }
}
