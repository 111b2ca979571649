/*
 * Defines the Room database over four tables and hands out one shared instance of it. getDatabase
 * builds that instance lazily under a lock on the companion object, using the application context
 * so no shorter-lived context is held. When a file at an older schema version is opened, Room runs
 * the matching migrations in order. Each one adds media_cache columns whose defaults fill rows
 * that already exist.
 */
package com.selronix.player.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration registered in getDatabase, or Room cannot open an
 * existing older file.
 */
@Database(entities = [AppPrefs::class, OfflineView::class, MediaCache::class, ManifestCache::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        /**
         * Volatile so the unlocked first read in getDatabase sees an instance published by another
         * thread.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock: another thread may have built it meanwhile.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "playtv_player_db"
                )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5
                )
                .build()
                // Stored before returning so later calls take the unlocked fast path.
                INSTANCE = instance
                instance
            }
        }

        // Migration 1 → 2: Add new columns to media_cache
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add new columns with safe defaults
                database.execSQL("ALTER TABLE media_cache ADD COLUMN checksum TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE media_cache ADD COLUMN layoutVersion TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE media_cache ADD COLUMN contentUpdatedAt TEXT DEFAULT NULL")
                // SQLite only adds a NOT NULL column when it has a default; 0 here reads back as
                // isDynamicContent = false.
                database.execSQL("ALTER TABLE media_cache ADD COLUMN isDynamicContent INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE media_cache ADD COLUMN serverUrl TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE media_cache ADD COLUMN serverUpdatedAt TEXT DEFAULT NULL")
            }
        }

        // Migration 2 → 3: Add retryCount column to media_cache
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE media_cache ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration 3 → 4: Add downloadedBytes and lastDownloadTime
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows start at zero bytes downloaded and a last download time of 0.
                database.execSQL("ALTER TABLE media_cache ADD COLUMN downloadedBytes INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE media_cache ADD COLUMN lastDownloadTime INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Migration 4 → 5: no schema changes.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // The empty body still gives Room a 4 to 5 path; without it a version 4 file could not
            // be upgraded.
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }
    }
}
