package com.selronix.player.sync

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.selronix.player.download.DownloadManager
import com.selronix.player.persistence.ManifestCache
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.LoginRequest
import com.selronix.player.sync.api.ManifestRequest
import com.selronix.player.sync.api.ManifestResponse
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.persistence.AppDatabase
import app.device.LocationFileManager
import app.device.MacAddressProvider
import app.device.PreferencesManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.state.AppStateMachine
import app.state.PlayerState

/**
 * Manages synchronization with the server.
 */
class SyncManager(private val context: Context, private val downloadManager: DownloadManager) {

    private val api: PlayTVApi = ApiClient.api
    private val prefs = PreferencesManager(context)
    private val dao = AppDatabase.getDatabase(context).appDao()
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failing background cleanup from cancelling the others.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Mutex is not reentrant, so doSyncManifest must not call syncManifest.
     */
    private val syncMutex = Mutex()

    // Callback to notify when manifest is updated and downloads are ready
    var onManifestUpdated: (() -> Unit)? = null

    // Callback to stop playback before cleanup operations.
    var onBeforeCleanup: (suspend () -> Unit)? = null

    data class LoginResult(
        val success: Boolean,
        val message: String? = null
    )

    suspend fun performLogin(activationCode: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            // The timestamp is device local time with no zone, formatted with the default locale.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            val macAddress = MacAddressProvider.getDeviceMacAddress(context)
            val request = LoginRequest(
                activationCode = activationCode,
                macAddress = macAddress,
                datetime = timestamp,

                deviceModel = Build.MODEL,
                androidVersion = Build.VERSION.RELEASE
            )
            val response = api.login(request)
            if (response.isSuccessful && response.body() != null) {
                val loginBody = response.body()!!
                val receivedToken = loginBody.token
                // A successful HTTP response without a token is a refusal. A blank server message
                // is passed on as null.
                if (receivedToken.isNullOrEmpty()) {
                    // Resposta sem token = login recusado pelo servidor
                    val serverMessage = loginBody.message?.takeIf { it.isNotBlank() }
                    Log.e("SyncManager", "Login recusado pelo servidor: ${serverMessage ?: "sem mensagem"}")
                    return@withContext LoginResult(false, serverMessage)
                }
                prefs.setToken(receivedToken)
                // The station id is overwritten only when present, so an earlier value survives a
                // response without one.
                loginBody.stationId?.let { prefs.setStationId(it) }
                
                // Save location data from login response if available
                // City and state can be at root level or inside data object
                val cityFromResponse = loginBody.city ?: loginBody.data?.city
                val stateFromResponse = loginBody.state ?: loginBody.data?.state
                
                // Location is stored only when both city and state are non-empty. Root-level
                // fields take precedence over data.
                if (!cityFromResponse.isNullOrEmpty() && !stateFromResponse.isNullOrEmpty()) {
                    // Save to preferences
                    LocationFileManager.saveCityStateToPreferences(context, cityFromResponse, stateFromResponse)
                    
                    // Save to the location file
                    LocationFileManager.writeLocationFile(context, cityFromResponse, stateFromResponse)
                }
                
                LoginResult(true)
            } else {
                val errorBody = response.errorBody()?.string()
                Log.e("SyncManager", "Login failed: HTTP ${response.code()} ${errorBody ?: ""}")
                LoginResult(false, "Erro de comunicação (HTTP ${response.code()})")
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "Login exception", e)
            LoginResult(false, "Sem conexão com o servidor: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Guard against duplicate/looping syncs:
     *  - lastSyncedVersion / lastSuccessfulSyncTime: a sync that arrives within
     *    MIN_SYNC_INTERVAL_MS of the last successful one is skipped if the stored
     *    manifest version is the one that sync processed.
     *  - CACHE_REPROCESS_COOLDOWN_MS: minimum time between cache reprocessing
     *    when the server reports no changes.
     */
    private var lastSyncedVersion: String? = null
    private var lastSuccessfulSyncTime: Long = 0L
    private var consecutiveEmptyManifest = 0
    private val CACHE_REPROCESS_COOLDOWN_MS = 60_000L // 1 minute
    private var lastCacheProcessTime: Long = 0L
    private val MIN_SYNC_INTERVAL_MS = 30_000L // 30 seconds

    /**
     * Build a map of mediaId -> expires date string from manifest items.
     */
    private fun buildExpiryMap(medias: List<MediaItem>): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // expires wins over playlistExpires. Items with neither are left out of the map, and a
        // repeated id keeps the last value.
        medias.forEach { item ->
            val expires = item.expires ?: item.playlistExpires
            if (!expires.isNullOrEmpty()) {
                map[item.id] = expires
            }
        }
        return map
    }

    /**
     * Sync manifest with server.
     * 
     * SIMPLIFIED flow:
     * 1. Call server to check for changes
     * 2. If new manifest: save to DB and process (download missing files)
     * 3. If no changes: ensure all files from cache are downloaded
     * 4. Return success/failure
     */
    suspend fun syncManifest(): SyncResult = withContext(Dispatchers.IO) {
        // Prevent concurrent syncs
        if (!syncMutex.tryLock()) {
            Log.d("SyncManager", "⏳ Sync already in progress, skipping...")
            return@withContext SyncResult(false, 30_000, "Sync already in progress")
        }

        // The lock is released in finally, so an exception inside the sync cannot leave later
        // syncs skipped forever.
        try {
            doSyncManifest()
        } finally {
            syncMutex.unlock()
        }
    }

    private suspend fun doSyncManifest(): SyncResult {

        val token = prefs.getToken()
        if (token.isNullOrEmpty()) {
            Log.w("SyncManager", "⚠️ No token available for sync")
            return SyncResult(false, 60_000, "No token")
        }

        val lastVersion = prefs.getManifestVersion()

        // Guard: if another caller already completed a sync with the SAME version
        // within MIN_SYNC_INTERVAL_MS, skip everything.
        val now = System.currentTimeMillis()
        // Skips only when the stored version equals the one the last successful sync saw and that
        // sync was under 30s ago. A null stored version never skips.
        if (lastVersion != null && lastVersion == lastSyncedVersion &&
            (now - lastSuccessfulSyncTime) < MIN_SYNC_INTERVAL_MS) {
            Log.d("SyncManager", "⏭️ Skipping sync: version unchanged within ${MIN_SYNC_INTERVAL_MS / 1000}s window")
            return SyncResult(true, 60_000)
        }

        try {
            // Transition to Syncing state only when not already in an active state.
            // If the stream is Playing or OfflinePlaying the sync runs silently in background.
            val currentState = AppStateMachine.state.value
            if (currentState !is PlayerState.Playing &&
                currentState !is PlayerState.OfflinePlaying) {
                AppStateMachine.transitionTo(PlayerState.Syncing)
            }

            Log.d("SyncManager", "🔄 Syncing manifest (last version: ${lastVersion ?: "none"})")

            // Measure the request round trip so ScreenSync can estimate the server clock offset.
            val syncRequestSentAtMs = SystemClock.elapsedRealtime()
            val response = api.getManifest(ManifestRequest(token, lastVersion))
            val syncResponseReceivedAtMs = SystemClock.elapsedRealtime()
            // The round trip is measured with elapsedRealtime, which is monotonic and unaffected
            // by wall-clock changes.
            val roundTripMs = syncResponseReceivedAtMs - syncRequestSentAtMs

            if (response.isSuccessful && response.body() != null) {
                val manifestResponse = response.body()!!

                // Always capture server clock offset, even for "no changes" polls.
                ScreenSync.onServerTime(manifestResponse.serverTimeMs, roundTripMs)
                // Sync group is updated independently of medias/changes.
                ScreenSync.updateGroup(manifestResponse.sync)

                // Changes are applied only when the server flags them and sends a list. Otherwise
                // the cache is kept.
                if (manifestResponse.hasChanges && manifestResponse.medias != null) {
                    val medias = manifestResponse.medias

                    // Empty manifest confirmation: requires 2 consecutive empty responses
                    // before wiping DB and downloads.
                    if (medias.isEmpty()) {
                        // An empty list only wipes content on the second empty response in a row.
                        // Any non-empty or "no changes" response resets the count, so one stray
                        // empty reply never deletes downloads.
                        consecutiveEmptyManifest++
                        if (consecutiveEmptyManifest < 2) {
                            Log.w("SyncManager", "⚠️ Manifest vazio não confirmado ($consecutiveEmptyManifest/2). Mantendo conteúdo atual e cache.")
                            return SyncResult(false, emptyManifestBackoffMs(), "Empty manifest unconfirmed")
                        }
                        Log.w("SyncManager", "🗑️ Manifest vazio confirmado em 2 ciclos - limpando downloads")
                        // Stop playback before cleanup
                        try { onBeforeCleanup?.invoke() } catch (e: Exception) {
                            Log.e("SyncManager", "Error stopping playback before empty-manifest cleanup", e)
                        }
                        // Save empty manifest to DB
                        saveManifestToDb(manifestResponse)
                        // Clear all downloads
                        downloadManager.clearAllDownloads()
                        onManifestUpdated?.invoke()
                        // No content — stay on the waiting background.
                        AppStateMachine.transitionTo(PlayerState.WaitingForContent)
                        return SyncResult(true, emptyManifestBackoffMs(), "Empty manifest")
                    }
                    consecutiveEmptyManifest = 0

                    Log.d("SyncManager", "📥 Manifest updated: ${medias.size} items")

                    // Compare with the cached manifest before it is replaced.
                    val isDrasticUpdate = detectDrasticUpdate(medias)

                    saveManifestToDb(manifestResponse)

                    if (!isDrasticUpdate) {
                        Log.d("SyncManager", "📝 Normal update. Downloading in background.")

                        downloadManager.processManifest(medias)
                        onManifestUpdated?.invoke()
                        
                        // Obsolete-file cleanup runs 5s later, outside the sync lock, so the sync
                        // returns and downloads start first. The medias list was already checked
                        // non-null above.
                        backgroundScope.launch {
                            delay(5000L)
                            try {
                                val mediaIds = manifestResponse.medias!!.map { it.id }
                                val expiryMap = buildExpiryMap(manifestResponse.medias!!)
                                downloadManager.cleanupObsoleteFiles(mediaIds, expiryMap)
                            } catch (e: Exception) {
                                Log.e("SyncManager", "Error in background cleanup", e)
                            }
                        }

                    } else {
                        Log.d("SyncManager", "⚡ Drastic update detected. Downloading...")

                        // Stop playback before cleanup
                        try { onBeforeCleanup?.invoke() } catch (e: Exception) {
                            Log.e("SyncManager", "Error stopping playback before cleanup", e)
                        }

                        val allMediaIds = medias.map { it.id }
                        val expiryMap = buildExpiryMap(medias)
                        // On a drastic update, old files are removed before new downloads are
                        // queued, unlike the delayed cleanup of a normal update.
                        downloadManager.cleanupObsoleteFiles(allMediaIds, expiryMap)
                        downloadManager.processManifest(medias)


                        // Waits for at most 3 files, or fewer if the manifest is smaller, for up
                        // to 120s. On timeout the manifest is still published.
                        val filesToWaitFor = minOf(3, medias.size)
                        val ready = downloadManager.waitForMinimumDownloads(medias, filesToWaitFor, 120000)

                        if (ready) {
                            Log.d("SyncManager", "✅ Got $filesToWaitFor/${medias.size} files. Starting playback!")
                        } else {
                            Log.w("SyncManager", "⚠️ Timeout waiting for downloads. Starting anyway.")
                        }

                        onManifestUpdated?.invoke()
                    }

                    Log.d("SyncManager", "✅ Manifest synced: ${manifestResponse.manifestVersion}, items: ${manifestResponse.medias.size}")

                } else {
                    Log.d("SyncManager", "ℹ️ No changes in manifest")
                    consecutiveEmptyManifest = 0

                    // Check cooldown to prevent tight loop
                    val cacheCheckTime = System.currentTimeMillis()
                    val timeSinceLastCache = cacheCheckTime - lastCacheProcessTime
                    // lastCacheProcessTime starts at 0, so the first "no changes" response always
                    // reprocesses. After that it runs at most once a minute.
                    if (timeSinceLastCache > CACHE_REPROCESS_COOLDOWN_MS) {
                        val medias = manifestResponse.medias
                        val hasMedias = medias != null && medias.isNotEmpty()
                        if (hasMedias) {
                            // Check if there are actually pending/error items before reprocessing
                            val pendingCount = dao.countPendingMedia()
                            val errorCount = dao.countErrorMedia()
                            if (pendingCount > 0 || errorCount > 0) {
                                Log.d("SyncManager", "🔄 Processing pending downloads: $pendingCount pending, $errorCount errors")
                                downloadManager.processManifest(medias!!)
                            } else {
                                Log.d("SyncManager", "✅ All items up to date")
                            }
                        } else {
                            // With no medias in the response, the cached manifest is used. That
                            // path checks pending items only, not errors.
                            reprocessCachedManifestIfNeeded()
                        }
                        // The cooldown restarts even when nothing needed processing.
                        lastCacheProcessTime = cacheCheckTime
                    } else {
                        Log.d("SyncManager", "⏭️ Skipping cache reprocess (cooldown)")
                    }
                }

                // The guard values are set only on a successful response. Failures and exceptions
                // leave them as they were, so a retry is never skipped by the guard.
                lastSuccessfulSyncTime = System.currentTimeMillis()
                lastSyncedVersion = manifestResponse.manifestVersion
                // Update state based on result
                // If already Playing or OfflinePlaying, preserve state (silent background check).
                // Otherwise, Downloading if there is content, WaitingForContent if not.
                updateAppStateAfterSync(manifestResponse)

                return SyncResult(true, calculateNextSyncDelay(manifestResponse))
            } else {
                val code = response.code()
                Log.e("SyncManager", "❌ Manifest sync failed: HTTP $code")

                // 401 and 403 mean the credentials are rejected, so the player goes to
                // Unconfigured rather than offline.
                if (code == 401 || code == 403) {
                    AppStateMachine.transitionTo(PlayerState.Unconfigured)
                    return SyncResult(false, 60_000, "Authentication error")
                }

                // Not an auth error: treat the failed sync as offline.
                AppStateMachine.transitionTo(PlayerState.OfflinePlaying)

                return SyncResult(false, 60_000, "HTTP $code")
            }

        } catch (e: Exception) {
            Log.e("SyncManager", "❌ Manifest exception: ${e.message}", e)
            AppStateMachine.transitionTo(PlayerState.OfflinePlaying)
            return SyncResult(false, 60_000, e.message)
        }
    }

    /**
     * Delay until the next sync, based on the server's next change hint.
     */
    private fun calculateNextSyncDelay(manifestResponse: ManifestResponse): Long {
        val nextChangeUnix = manifestResponse.nextChangeUnix

        // nextChangeUnix is in seconds. A change 120s ahead gives 120000 ms; 3600s ahead is capped
        // at 1800000 ms. A time already passed gives 30s, and no hint gives 15 min.
        if (nextChangeUnix != null && nextChangeUnix > 0) {
            val nowSeconds = System.currentTimeMillis() / 1000
            val secondsUntilChange = nextChangeUnix - nowSeconds

            return if (secondsUntilChange > 0) {
                // Capped at 30 min
                (secondsUntilChange * 1000L).coerceAtMost(30 * 60 * 1000L)
            } else {
                30_000L // Change passed, poll soon
            }
        }
        return 15 * 60 * 1000L // Default 15 min if no hint
    }

    private fun emptyManifestBackoffMs(): Long {
        // Backoff doubles per unconfirmed empty manifest: count 1 gives 30s, 2 gives 60s, 3 gives
        // 120s; from count 6 the exponent stays at 5, so 960s, then capped to 900s (15 min).
        val exponent = (consecutiveEmptyManifest - 1).coerceIn(0, 5)
        return (30_000L shl exponent).coerceAtMost(15 * 60 * 1000L)
    }

    /**
     * Re-process cached manifest if there are pending downloads
     */
    private suspend fun reprocessCachedManifestIfNeeded() {
        // Without a cached manifest there is nothing to resume.
        val cachedEntity = dao.getManifest() ?: return

        try {
            val cachedManifest = gson.fromJson(cachedEntity.json, ManifestResponse::class.java)
            val cachedMedias = cachedManifest.medias ?: emptyList()
            if (cachedMedias.isEmpty()) return

            val pendingCount = dao.countPendingMedia()

            if (pendingCount > 0) {
                Log.d("SyncManager", "🔄 Re-processing cache: $pendingCount items pending")
                downloadManager.processManifest(cachedMedias)
            } else {
                Log.d("SyncManager", "✅ All items already downloaded")
            }

        } catch (e: Exception) {
            Log.e("SyncManager", "Failed to parse cached manifest", e)
        }
    }

    /**
     * Save manifest to database.
     */
    private suspend fun saveManifestToDb(response: ManifestResponse) {
        val json = gson.toJson(response)
        val entity = ManifestCache(
            json = json,
            version = response.manifestVersion,
            timestamp = System.currentTimeMillis()
        )
        dao.saveManifest(entity)
        // The version goes to preferences after the DB write. It is sent on the next request and
        // checked by the sync guard.
        prefs.setManifestVersion(response.manifestVersion)
    }

    /**
     * Update app state after sync completes.
     * 
     * IMPORTANT: Never override Playing or OfflinePlaying state.
     * When we're already playing content and a sync runs silently in background,
     * we must NOT interrupt playback by changing the state.
     */
    private suspend fun updateAppStateAfterSync(response: ManifestResponse) {
        // Playing and OfflinePlaying are left untouched, so a background sync never interrupts
        // playback.
        val currentState = AppStateMachine.state.value
        
        // Preserve playback state - don't interrupt a running stream
        if (currentState is PlayerState.Playing) {
            return
        }
        
        if (currentState is PlayerState.OfflinePlaying) {
            return
        }
        
        if (response.medias != null && response.medias.isNotEmpty()) {
            AppStateMachine.transitionTo(PlayerState.Downloading)
        } else {
            try {
                val cachedEntity = dao.getManifest()
                if (cachedEntity != null) {
                    val cachedManifest = gson.fromJson(cachedEntity.json, ManifestResponse::class.java)
                    // With no medias in the response, the state is chosen from the cached
                    // manifest. A parse failure falls back to WaitingForContent.
                    if (!cachedManifest.medias.isNullOrEmpty()) {
                        AppStateMachine.transitionTo(PlayerState.Downloading)
                    } else {
                        // No content — show the waiting background.
                        AppStateMachine.transitionTo(PlayerState.WaitingForContent)
                    }
                } else {
                    AppStateMachine.transitionTo(PlayerState.WaitingForContent)
                }
            } catch (e: Exception) {
                AppStateMachine.transitionTo(PlayerState.WaitingForContent)
            }
        }
    }

    /**
     * Detect if this is a drastic update.
     */
    private suspend fun detectDrasticUpdate(newMedias: List<MediaItem>): Boolean {
        val currentEntity = dao.getManifest()
        if (currentEntity == null) {
            // With no cached manifest there is nothing to compare against, so the update counts as
            // drastic.
            Log.d("SyncManager", "📊 First run detected -> drastic update")
            return true
        }

        try {
            val currentManifest = gson.fromJson(currentEntity.json, ManifestResponse::class.java)
            val currentMedias = currentManifest.medias ?: emptyList()

            if (currentMedias.isEmpty()) {
                Log.d("SyncManager", "📊 Empty cache -> drastic update")
                return true
            }

            if (newMedias.isEmpty()) {
                Log.d("SyncManager", "📊 New manifest empty -> drastic update")
                return true
            }

            val currentIds = currentMedias.map { it.id }.toSet()
            val newIds = newMedias.map { it.id }.toSet()

            val commonIds = currentIds.intersect(newIds)
            val removedIds = currentIds - newIds
            val addedIds = newIds - currentIds

            // Example: 10 current ids, 6 kept, 4 removed, 5 added. The removal ratio is 4/10 =
            // 0.4, which is over 0.3, so the update is drastic.
            val removalRatio = removedIds.size.toFloat() / currentIds.size.toFloat()
            val addRatio = addedIds.size.toFloat() / newIds.size.toFloat()
            val changeRatio = 1f - (commonIds.size.toFloat() / currentIds.size.toFloat())

            Log.d("SyncManager", "📊 Update analysis: removed=${removedIds.size} (${(removalRatio * 100).toInt()}%), " +
                    "added=${addedIds.size} (${(addRatio * 100).toInt()}%), common=${commonIds.size}")

            // Drastic when more than 30% of current items were removed or more than 40% changed
            val isDrastic = removalRatio > 0.3f || changeRatio > 0.4f

            if (isDrastic) {
                Log.d("SyncManager", "⚡ Drastic update detected (change ratio: ${(changeRatio * 100).toInt()}%)")
            }

            return isDrastic

        } catch (e: Exception) {
            Log.e("SyncManager", "Error detecting drastic update", e)
        }

        // A cached manifest that cannot be parsed is treated as drastic.
        return true
    }

    /**
     * Called externally when manual action requires resetting the sync loop guard.
     */
    fun invalidateSyncGuard() {
        // Clearing both values makes the next sync bypass the 30s same-version skip.
        lastSyncedVersion = null
        lastSuccessfulSyncTime = 0L
    }
}
