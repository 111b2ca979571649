/*
 * Resumes the scheduler on the UI thread, logging any exception instead of passing it to the
 * caller.
 */
package com.selronix.player.app

class ResumeAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                activity.scheduler.resume()
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Erro ao retomar", e)
            }
        }
    }
}
