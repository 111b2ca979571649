/*
 * Exercises the Room DAO against an in-memory database that each test instance builds in its field
 * initialisers and closes afterwards. Media cache rows are sorted by status string into completed,
 * pending and error counts and a download progress figure. The manifest is kept as a single row
 * and preferences are replaced by key. Offline views move through a queue from insert, to
 * oldest-first batches, to marking as synced, to pruning.
 */
package com.selronix.player.persistence

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDaoTest {

    /**
     * allowMainThreadQueries lifts Room's main-thread check for any blocking DAO call made from
     * the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(), AppDatabase::class.java
    ).allowMainThreadQueries().build()
    private val dao = db.appDao()

    @After
    fun close() = db.close()

    /**
     * Expected size defaults to 100 bytes, so a downloaded count of 50 reads as half a file in the
     * progress figure.
     */
    private fun media(id: String, status: String, expected: Long = 100, downloaded: Long = 0) =
        MediaCache(id, "$id.mp4", "/m/$id.mp4", expected, 0, status, 0, downloadedBytes = downloaded)

    @Test
    fun `media statuses count as completed, pending or error`() = runBlocking {
        // There are six rows, one per status. The counts sum to 1 + 3 + 1 = 5, so one of these
        // statuses falls in none of the three counts.
        listOf("completed", "pending", "pending_retry", "downloading", "error", "failed_permanent")
            .forEachIndexed { i, s -> dao.saveMedia(media("m$i", s, downloaded = if (s == "downloading") 50 else 0)) }
        assertEquals(1, dao.countCompletedMedia())
        assertEquals(3, dao.countPendingMedia())
        assertEquals(1, dao.countErrorMedia())
        // 1 concluído + meio download, sobre 6 linhas
        assertEquals(1.5 / 6, dao.getPendingDownloadProgress(), 1e-9)

        // Saving an existing id replaces the row instead of adding one. m1 goes from pending to
        // completed and the completed count rises to 2.
        dao.saveMedia(media("m1", "completed"))
        assertEquals(2, dao.countCompletedMedia())
        dao.deleteMedia("m0")
        assertNull(dao.getMedia("m0"))
    }

    @Test
    fun `manifest keeps a single row and prefs are replaced and deleted`() = runBlocking {
        // The second save overwrites the first, so both version and json read back from the latest
        // save.
        dao.saveManifest(ManifestCache(json = "[1]", version = "v1", timestamp = 1))
        dao.saveManifest(ManifestCache(json = "[2]", version = "v2", timestamp = 2))
        assertEquals("v2", dao.getManifest()?.version)
        assertEquals("[2]", dao.getManifest()?.json)

        // Preferences are keyed by name, and setting the same key again replaces its value.
        dao.setPref(AppPrefs("formato", "H"))
        dao.setPref(AppPrefs("formato", "VD"))
        assertEquals("VD", dao.getPref("formato"))
        dao.deletePref("formato")
        assertNull(dao.getPref("formato"))
    }

    @Test
    fun `unsynced views are taken oldest first and marked synced`() = runBlocking {
        // The generated ids are kept so the last assertion can check that all four are distinct.
        val ids = (1..4).map { dao.insertView(OfflineView(mediaId = "m$it", playlistId = "p", viewDateTime = "2026-01-0$it 10:00:00", durationMs = 1000)) }
        val batch = dao.getUnsyncedViews(2)
        assertEquals(listOf("m1", "m2"), batch.map { it.mediaId })

        dao.markViewsAsSynced(batch.map { it.id })
        assertEquals(2, dao.countPendingViews())
        assertEquals(listOf("m3", "m4"), dao.getUnsyncedViews(10).map { it.mediaId })
        // Returns how many rows it removed: only the two marked above.
        assertEquals(2, dao.deleteSyncedViews())

        // Of the two unsynced views left, only m3 is dated before the cutoff. m4 is then the one
        // row that deleteOldestPendingViews finds, even though its limit is 5.
        assertEquals(1, dao.deleteOldViews("2026-01-04 00:00:00"))
        assertEquals(1, dao.deleteOldestPendingViews(5))
        assertEquals(0, dao.countPendingViews())
        assertEquals(4, ids.toSet().size)
    }
}
