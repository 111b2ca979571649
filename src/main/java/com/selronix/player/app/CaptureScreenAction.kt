/*
 * Hands a capture command, with its id and possibly null payload, to the activity's captureScreen
 * on the UI thread.
 */
package com.selronix.player.app

class CaptureScreenAction(private val activity: PlayerActivity) : (String, org.json.JSONObject?) -> Unit {
    override fun invoke(commandId: String, payload: org.json.JSONObject?) {
        activity.runOnUiThread {
            try {
                // Failures are logged with stack trace and never reach the caller.
                activity.captureScreen(commandId, payload)
            } catch (e: Exception) {
                android.util.Log.e(
                        "PlayerActivity",
                        "Erro capturando tela: ${e.message}",
                        e
                )
            }
        }
    }
}
