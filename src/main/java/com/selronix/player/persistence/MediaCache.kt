package com.selronix.player.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults on the later fields match the SQL defaults the migrations gave existing rows; mediaId
 * allows one row per media item.
 */
@Entity(tableName = "media_cache")
data class MediaCache(
    @PrimaryKey val mediaId: String,
    val fileName: String,
    val filePath: String,
    val expectedSize: Long,
    val actualSize: Long,
    val status: String,
    val lastAccessed: Long,
    val checksum: String? = null,
    val layoutVersion: String? = null, // Layout version this content belongs to
    val contentUpdatedAt: String? = null, // Last updated timestamp from backend
    val isDynamicContent: Boolean = false,
    val serverUrl: String? = null, // Server URL used to download this file
    val serverUpdatedAt: String? = null, // Server-side updated_at
    val retryCount: Int = 0, // Number of download retry attempts
    val downloadedBytes: Long = 0, // Bytes downloaded so far
    val lastDownloadTime: Long = 0 // Timestamp of last download activity
)
