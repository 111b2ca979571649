/*
 * Suspends until the manager's download signal delivers a value, then returns.
 */
package com.selronix.player.download

internal class GotSignalTask(private val manager: DownloadManager) {
    suspend fun run() {
        manager.downloadSignal.receive()
    }
}
