/*
 * Restarts the player 800 ms after the command, on the UI thread via rootContainer.postDelayed, so
 * invoke returns immediately.
 */
package com.selronix.player.app

class RestartAppAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        android.util.Log.i("PlayerActivity", "restart_app: reinício solicitado via comando")
        activity.rootContainer.postDelayed(
                {
                    try {
                        // Usa o gerenciador de recovery quando disponível;
                        // senão recria a activity no próprio processo.
                        if (activity.isRecovering() && activity.playerRecoveryManager != null) {
                            activity.playerRecoveryManager!!.forceRestart("comando restart_app")
                        } else {
                            // A warning goes to RemoteLogger before recreating, so this path can
                            // be seen remotely.
                            com.selronix.player.monitoring.RemoteLogger.log(
                                    "warning",
                                    "recovery",
                                    "restart_app IN-PROCESS (recreate): relaunch pós-kill não garantido neste aparelho"
                            )
                            activity.recreate()
                        }
                    } catch (e: Exception) {
                        // Failures are only logged; the command has already returned by then.
                        android.util.Log.e("PlayerActivity", "Falha no restart_app: ${e.message}")
                    }
                },
                800
        )
    }
}
