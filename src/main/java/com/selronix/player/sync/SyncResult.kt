/*
 * Holds the outcome of a sync: whether it succeeded, the delay before the next one, and an
 * optional error.
 */
package com.selronix.player.sync

data class SyncResult(
    val success: Boolean,
    val nextSyncDelay: Long = 15 * 60 * 1000L, // default 15 minutes
    val errorMessage: String? = null
)
