/*
 * Reopens the app from the reopen alarm. Two preference checks and the process lifecycle decide
 * whether to act. The activity starts directly when a background launch is allowed, with a
 * full-screen-intent notification as the fallback. KeepAliveService is then restarted.
 */
package com.selronix.player.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.device.PreferencesManager
import com.selronix.player.R
import com.selronix.player.app.SplashActivity
import com.selronix.player.service.KeepAliveService

/**
 * Alarme de reabertura agendado pelo KeepAliveService (scheduleReopen): reabre o app se ele
 * não está em primeiro plano, o auto-start está ativo e nenhum update está sendo instalado.
 */
class ReopenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!PreferencesManager.isAutoStartEnabled(context) || PreferencesManager.isUpdateInstalling(context)) {
            Log.d(TAG, "Reopen ignorado (auto-start desativado ou update em andamento)")
            return
        }
        // STARTED or higher means an activity of this process is on screen. The method returns
        // before the service restart as well.
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

        // NEW_TASK is required because a receiver context has no task of its own.
        val splash = Intent(context, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Do segundo plano só abre activity com a permissão de sobreposição (Android 10+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context)) {
            try {
                context.startActivity(splash)
                Log.d(TAG, "SplashActivity reaberta")
            } catch (e: Exception) {
                Log.w(TAG, "startActivity falhou: ${e.message}")
                // A refused direct launch still reaches the user through the notification.
                postReopenNotification(context, splash)
            }
        } else {
            postReopenNotification(context, splash)
        }
        // Runs after either branch, direct start or notification; a refused service start is only
        // logged.
        try {
            ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "KeepAliveService não reiniciou: ${e.message}")
        }
    }

    private fun postReopenNotification(context: Context, splash: Intent) {
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated alarms reuse one
        // PendingIntent and refresh its intent.
        val pi = PendingIntent.getActivity(context, 2001, splash, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Uses the channel the application test expects at high importance. The fixed notification
        // id 2002 makes each post replace the previous one, and auto-cancel removes it once
        // tapped.
        val notification = NotificationCompat.Builder(context, "reopen_channel")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Retomando reprodução...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(2002, notification)
    }

    companion object {
        private const val TAG = "ReopenReceiver"
    }
}
