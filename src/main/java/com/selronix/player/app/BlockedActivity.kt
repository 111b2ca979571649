package com.selronix.player.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selronix.player.R
import com.selronix.player.sync.HeartbeatManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.state.AppStateMachine
import app.state.PlayerState

/**
 * Tela exibida quando o dispositivo está bloqueado pelo servidor.
 * Realiza verificação periódica (60s) com o servidor para desbloquear automaticamente.
 *
 * Usa HeartbeatManager para checar acesso.
 */
class BlockedActivity : AppCompatActivity() {

    /**
     * Created on first access, which is the first check inside the loop below.
     */
    private val heartbeatManager by lazy { HeartbeatManager(this) }
    private var unlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Loop assíncrono que re-checa o acesso no intervalo
        // (60s ainda bloqueado / 10s erro).
        lifecycleScope.launch {
            // Zero means the first check runs right away. Later passes wait for the delay set by
            // the previous result.
            var nextDelay = 0L
            // The loop ends when access is granted or when lifecycleScope is cancelled as the
            // activity is destroyed.
            while (isActive && !unlocked) {
                if (nextDelay > 0) delay(nextDelay)
                // The result has three states. A null result means the check could not decide, so
                // it retries sooner than a plain refusal does.
                when (heartbeatManager.checkAccessAllowed()) {
                    true -> {
                        Log.i("BlockedActivity", "Acesso liberado pelo servidor - desbloqueando player")
                        unlocked = true
                        // Publica o estado de autenticado na FSM central.
                        AppStateMachine.transitionTo(PlayerState.Authenticated)
                        val intent = Intent(this@BlockedActivity, SplashActivity::class.java)
                        // CLEAR_TASK with NEW_TASK drops this screen and its task, so Back cannot
                        // return to the blocked screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                        return@launch
                    }
                    false -> {
                        Log.d("BlockedActivity", "Ainda bloqueado pelo servidor")
                        nextDelay = 60_000L // 60 s
                    }
                    null -> {
                        Log.d("BlockedActivity", "Re-checagem indeterminada (offline/erro)")
                        nextDelay = 10_000L // 10 s
                    }
                }
            }
        }
    }
}
