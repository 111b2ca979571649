package com.selronix.player.layout.playback

import android.os.SystemClock

/**
 * Batimento das áreas de layout: guarda quando um vídeo de área avançou pela última vez
 * (elapsedRealtime), já que o PlaybackWatchdog só vigia o player principal.
 */
object AreaProgressTracker {
    @Volatile
    var lastProgressAt = 0L
        private set

    fun onProgress() {
        lastProgressAt = SystemClock.elapsedRealtime()
    }
}
