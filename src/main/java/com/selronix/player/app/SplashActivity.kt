package com.selronix.player.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.device.PreferencesManager
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.service.KeepAliveService
import kotlinx.coroutines.launch

/**
 * Launcher: inicia o KeepAliveService e decide a primeira tela.
 * Sem token → login; com token → player se já há mídia baixada, senão a tela de espera.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            ContextCompat.startForegroundService(this, Intent(this, KeepAliveService::class.java))
        } catch (e: Exception) {
            Log.w("SplashActivity", "KeepAliveService não iniciou: ${e.message}")
        }

        lifecycleScope.launch {
            val token = PreferencesManager(applicationContext).getToken()
            val next = if (token.isNullOrEmpty()) {
                LoginActivity::class.java
            } else {
                // Sem isso a FSM fica em Unconfigured e a sincronização é recusada
                AppStateMachine.transitionTo(PlayerState.Authenticated)
                val (completed, _, _) = MediaStatusLoader(AppDatabase.getDatabase(applicationContext).appDao())()
                if (completed > 0) PlayerActivity::class.java else FallbackActivity::class.java
            }
            Log.d("SplashActivity", "Abrindo ${next.simpleName}")
            startActivity(Intent(this@SplashActivity, next))
            finish()
        }
    }
}
