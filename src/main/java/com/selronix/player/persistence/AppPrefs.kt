/*
 * Stores string settings as rows, one row per distinct key.
 */
package com.selronix.player.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_prefs")
data class AppPrefs(
    @PrimaryKey val key: String,
    val value: String
)
