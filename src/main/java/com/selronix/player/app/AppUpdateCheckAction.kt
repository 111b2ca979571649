/*
 * Starts a manual app-update check without blocking the caller: invoke logs, then runs
 * checkForUpdate on Dispatchers.IO inside lifecycleScope, which cancels it with the activity.
 */
package com.selronix.player.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppUpdateCheckAction(private val activity: PlayerActivity) : (Boolean) -> Unit {
    override fun invoke(force: Boolean) {
        android.util.Log.i(
            "PlayerActivity",
            "check_app_update: verificacao manual de update agora (force=$force)"
        )
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Errors are only logged, so a failed check ends quietly.
                activity.appUpdateManager.checkForUpdate(force)
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "runCheckOnce falhou: ${e.message}")
            }
        }
    }
}
