package com.selronix.player.app

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

/** Emite log remoto quando o self-healing recupera com sucesso. */
internal object RecoveryLogger : (Int) -> Unit {
    /**
     * Logs both locally and remotely; level is passed through unchecked.
     */
    override fun invoke(level: Int) {
        Log.i("PlayerActivity", "✅ Recovery successful at level $level")
        RemoteLogger.log("info", "recovery", "Recovery OK nível=$level")
    }
}
