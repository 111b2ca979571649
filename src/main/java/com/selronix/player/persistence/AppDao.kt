/*
 * Room queries over four tables: the media cache, a one-row manifest, key-value preferences, and a
 * queue of offline view records. The view records are inserted, read in id order, marked synced
 * and pruned. Every method is suspend, so callers must run in a coroutine.
 */
package com.selronix.player.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Status strings written by the download layer: "pending", "pending_retry", "downloading",
 * "completed", "error" and "failed_permanent".
 */
@Dao
interface AppDao {

    // --- media_cache ---
    @Query("SELECT * FROM media_cache WHERE mediaId = :mediaId")
    suspend fun getMedia(mediaId: String): MediaCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMedia(media: MediaCache)

    @Query("SELECT * FROM media_cache")
    suspend fun getAllMedia(): List<MediaCache>

    @Query("DELETE FROM media_cache WHERE mediaId = :mediaId")
    suspend fun deleteMedia(mediaId: String)

    @Query("DELETE FROM media_cache")
    suspend fun deleteAllMedia()

    @Query("SELECT COUNT(*) FROM media_cache WHERE status = 'completed'")
    suspend fun countCompletedMedia(): Int

    /**
     * A row in "failed_permanent" counts neither here nor in the error count.
     */
    @Query("SELECT COUNT(*) FROM media_cache WHERE status IN ('pending', 'pending_retry', 'downloading')")
    suspend fun countPendingMedia(): Int

    @Query("SELECT COUNT(*) FROM media_cache WHERE status = 'error'")
    suspend fun countErrorMedia(): Int

    /** Fração global 0..1: concluídos contam 1, os demais pelo que já baixaram. */
    @Query(
        "SELECT COALESCE(SUM(CASE WHEN status = 'completed' THEN 1.0 " +
            "WHEN expectedSize > 0 THEN MIN(1.0, downloadedBytes * 1.0 / expectedSize) ELSE 0 END) / COUNT(*), 0) " +
            "FROM media_cache"
    )
    /**
     * Covers every row, not only pending ones. For example, one completed row, one with 50 of 100
     * bytes and one with expectedSize 0 give (1 + 0.5 + 0) / 3 = 0.5. MIN caps rows that
     * downloaded more than expected. On an empty table the division yields NULL, so COALESCE
     * returns 0.
     */
    suspend fun getPendingDownloadProgress(): Double

    // --- manifest_cache (uma linha, id = 1) ---
    @Query("SELECT * FROM manifest_cache WHERE id = 1")
    suspend fun getManifest(): ManifestCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveManifest(manifest: ManifestCache)

    // --- app_prefs ---
    @Query("SELECT value FROM app_prefs WHERE `key` = :key")
    suspend fun getPref(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setPref(pref: AppPrefs)

    @Query("DELETE FROM app_prefs WHERE `key` = :key")
    suspend fun deletePref(key: String)

    // --- offline_views ---
    @Insert
    suspend fun insertView(view: OfflineView): Long

    /**
     * The comparison is between strings, so it follows time order only when both sides use a
     * sortable format such as the "yyyy-MM-dd HH:mm:ss" written by PlaybackScheduler.
     */
    @Query("DELETE FROM offline_views WHERE viewDateTime < :cutoff")
    suspend fun deleteOldViews(cutoff: String): Int

    @Query("SELECT COUNT(*) FROM offline_views WHERE synced = 0")
    suspend fun countPendingViews(): Int

    /**
     * Removes at most count unsynced rows with the lowest ids and returns how many went.
     */
    @Query("DELETE FROM offline_views WHERE id IN (SELECT id FROM offline_views WHERE synced = 0 ORDER BY id LIMIT :count)")
    suspend fun deleteOldestPendingViews(count: Int): Int

    /**
     * Reads oldest-first by id, the same order the delete above uses.
     */
    @Query("SELECT * FROM offline_views WHERE synced = 0 ORDER BY id LIMIT :limit")
    suspend fun getUnsyncedViews(limit: Int): List<OfflineView>

    @Query("UPDATE offline_views SET synced = 1 WHERE id IN (:ids)")
    suspend fun markViewsAsSynced(ids: List<Long>)

    @Query("DELETE FROM offline_views WHERE synced = 1")
    suspend fun deleteSyncedViews(): Int
}
