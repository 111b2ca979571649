/*
 * Forces a manifest sync in the activity's lifecycleScope, which uses the main dispatcher and is
 * cancelled with the activity.
 */
package com.selronix.player.app

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ForceSyncAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            android.util.Log.d("PlayerActivity", "Force sync requested via WebSocket command")
            // The guard is cleared before syncManifest, the same order as in onPlaylistChanged.
            activity.syncManager.invalidateSyncGuard()
            activity.syncManager.syncManifest()
        }
    }
}
