/*
 * Keeps play records in the local database and uploads them to the server in batches of 100. A
 * burst of scheduleSync calls leads to a single upload 60 seconds after the last call. syncViews
 * first trims the pending backlog to 1000 rows, then reads a batch and sends it with the stored
 * token. On an accepted answer it marks those rows as synced, deletes the synced rows and prunes
 * rows older than ten days. A full batch starts another pass. Failures are logged, and the rows
 * stay for a later run.
 */
package com.selronix.player.sync

import android.content.Context
import app.device.PreferencesManager
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.sync.api.SyncViewsRequest
import com.selronix.player.sync.api.ViewData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewsSyncManager(private val context: Context) {

    private val dao: AppDao = AppDatabase.getDatabase(context).appDao()
    private val api: PlayTVApi = ApiClient.api
    private val prefs = PreferencesManager(context)
    /**
     * Runs the debounced syncs on the IO dispatcher, away from the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // Debounce: a sync runs 60 seconds after the latest scheduleSync() call
    private var syncJob: Job? = null
    private val DEBOUNCE_DELAY = 60_000L // 60 seconds

    private suspend fun cleanOldRecords() {
        try {
            // Calculate date 10 days ago
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, -10)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // The cutoff is the moment ten days before now, as local-time text in this pattern,
            // and is handed to the DAO for deletion.
            val cutoffDate = dateFormat.format(cal.time)

            // Delete records older than 10 days
            val deletedRows = dao.deleteOldViews(cutoffDate)
            if (deletedRows > 0) {
               android.util.Log.d("ViewsSync", "Cleaned $deletedRows views older than 10 days")
            }
        } catch (e: Exception) {
            // The error is swallowed, so a failed prune does not turn a completed upload into a
            // logged sync exception.
            android.util.Log.e("ViewsSync", "Error cleaning old views", e)
        }
    }

    fun scheduleSync() {
        // Cancelling the previous job restarts the timer. For example, calls at 0 s and 30 s give
        // a single sync at 90 s. A sync that is already running when a new call arrives is
        // cancelled as well.
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(DEBOUNCE_DELAY)
            syncViews()
        }
    }

    suspend fun syncViews() {
        // Without a token the method returns before any trimming or upload.
        val token = prefs.getToken() ?: return
        
        // Limit pending records to at most 1000, dropping the oldest
        try {
            val pendingCount = dao.countPendingViews()
            if (pendingCount > 1000) {
                // For example, 1250 pending rows give 250 of the oldest to delete.
                val toDelete = pendingCount - 1000
                val deleted = dao.deleteOldestPendingViews(toDelete)
                android.util.Log.w("ViewsSync", "Cleaned up $deleted excess pending views")
            }
        } catch (e: Exception) {
            android.util.Log.e("ViewsSync", "Error cleaning excess views", e)
        }

        // Sync in batches of 100
        val views = withContext(Dispatchers.IO) {
            dao.getUnsyncedViews(100)
        }
        
        if (views.isEmpty()) return

        try {
            val viewDataList = views.map { 
                ViewData(it.mediaId, it.viewDateTime, it.durationMs)
            }

            android.util.Log.d("ViewsSync", "Syncing ${viewDataList.size} views...")
            
            val response = api.syncViews(SyncViewsRequest(token, viewDataList))
            
            // The batch counts as accepted on an HTTP success whose body has status "success" or a
            // positive syncedCount. A null body passes neither check.
            if (response.isSuccessful && (response.body()?.status == "success" || (response.body()?.syncedCount ?: 0) > 0)) {
                // Mark as synced then delete
                val ids = views.map { it.id }
                withContext(Dispatchers.IO) {
                    dao.markViewsAsSynced(ids)
                    // Delete synced records
                    val deleted = dao.deleteSyncedViews()
                    android.util.Log.d("ViewsSync", "Synced ${ids.size} views. Deleted $deleted synced records.")
                    // Also clean very old records
                    cleanOldRecords()
                }
                
                // If we hit the batch limit, there are probably more, so sync the next batch
                if (views.size == 100) {
                     // The recursion stops at the first batch under 100 rows or at a failure. A
                     // final batch of exactly 100 leads to one more call, which returns at the
                     // empty check.
                     syncViews() // Recursive call for next batch
                }
            } else {
                // A missing body or message shows as "null" in this text.
                val errorMsg = "${response.code()} - ${response.body()?.message}"
                android.util.Log.w("ViewsSync", "Failed to sync views: $errorMsg")
                // The views stay unsynced
            }
        } catch (e: Exception) {
            android.util.Log.e("ViewsSync", "Exception syncing views", e)
            // The views stay unsynced
        }
    }
}
