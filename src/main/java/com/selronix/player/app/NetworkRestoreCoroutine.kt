package com.selronix.player.app

/**
 * Network management extensions for PlayerActivity.
 */
internal suspend fun PlayerActivity.restoreAfterNetwork() {
    // One try covers every step, so an exception skips all later steps and is only logged.
    try {
        downloadManager.retryNetworkFailedDownloads()
        syncManager.syncManifest()
        // The WebSocket manager is only reconnected once it has been set up
        if (isWsManagerInitialized()) {
            if (!wsManager.isConnected()) {
                android.util.Log.d("PlayerActivity", "Reconnecting WebSocket after network restore...")
                wsManager.connect()
            }
        }
        heartbeatManager.sendHeartbeat()
        viewsSyncManager.syncViews()
    } catch (e: Exception) {
        android.util.Log.e("PlayerActivity", "Error restoring after network", e)
    }
}
