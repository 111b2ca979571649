package com.selronix.player.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.selronix.player.service.KeepAliveService

/**
 * Após o boot (ou um update do app) inicia o KeepAliveService com ACTION_BOOT_START, que abre
 * a SplashActivity.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("BootReceiver", "Recebido: ${intent.action}")
        ContextCompat.startForegroundService(
            context,
            Intent(context, KeepAliveService::class.java).setAction(KeepAliveService.ACTION_BOOT_START)
        )
    }
}
