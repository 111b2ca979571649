/*
 * Handles the broadcast reporting an install session's outcome: a pending-user-action status
 * launches the system's confirmation screen, success is logged, and any other status is logged as
 * a warning.
 */
package com.selronix.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Recebe o resultado da instalação silenciosa (PackageInstaller).
 * Se o SO pedir ação do usuário, abre a confirmação.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver's context is not an activity, so starting the confirmation screen
                // requires FLAG_ACTIVITY_NEW_TASK; if the extra is absent, nothing is launched.
                confirmIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                confirmIntent?.let { context.startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i("AppUpdateInstall", "Install OK")
            }
            else -> {
                // The message is null when the status-message extra is absent.
                Log.w("AppUpdateInstall", "Install status=$status msg=$message")
            }
        }
    }
}
