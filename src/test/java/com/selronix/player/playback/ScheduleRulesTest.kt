/*
 * Checks schedule rules against a server clock pinned through ScreenSync. The first test covers
 * ScheduleValidator's date range, weekday list, daily window and expiry checks. The second covers
 * PlaylistManager, which builds the playlist from a manifest stored in an in-memory database. It
 * checks ordering, the dropping of items that fail a rule, priority items that replace the normal
 * list only while active, and a manifest that cannot be parsed.
 */
package com.selronix.player.playback

import androidx.room.Room
import com.google.gson.Gson
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.ManifestCache
import com.selronix.player.sync.ScreenSync
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {

    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val validator = ScheduleValidator()

    /** Fixa o "agora" do servidor (mediana das 7 amostras). */
    private fun serverNow(time: String) = repeat(7) { ScreenSync.onServerTime(fmt.parse(time)!!.time, 0) }

    @Test
    fun `date, weekday and daily windows follow the server clock`() {
        serverNow("2026-03-04 23:30:00") // quarta-feira = 4
        // Both bounds equal to now still match, so the range is inclusive at each end.
        assertTrue(validator.checkDateRange("2026-03-04 23:30:00", "2026-03-04 23:30:00"))
        assertFalse(validator.checkDateRange("2026-03-05 00:00:00", null))
        assertFalse(validator.checkDateRange(null, "2026-03-04 23:29:59"))
        // An unparseable start does not exclude the item.
        assertTrue(validator.checkDateRange("ontem", null))

        // Weekdays are comma-separated numbers, and spaces are allowed. The pinned day is 4, so a
        // list of 1 and 7 misses, and a non-numeric value does not match.
        assertTrue(validator.checkWeekDays("2, 4"))
        assertFalse(validator.checkWeekDays("1,7"))
        assertFalse(validator.checkWeekDays("qua"))

        // "HH:MM" como fim vale até o último segundo do minuto
        assertTrue(validator.checkTimeRange("23:00", "23:30"))
        // When seconds are given the end is exact, and 23:29:59 is before now.
        assertFalse(validator.checkTimeRange("23:00", "23:29:59"))
        // Janela que cruza a meia-noite nunca casa (documentado), nem antes nem depois dela
        assertFalse(validator.checkTimeRange("22:00", "02:00"))
        // Now one hour after midnight, the window still does not match.
        serverNow("2026-03-05 01:00:00")
        assertFalse(validator.checkTimeRange("22:00", "02:00"))

        // Expiry is compared with now to the second: one second before is expired, one second
        // after is not.
        assertTrue(validator.isDateExpired("2026-03-05 00:59:59"))
        assertFalse(validator.isDateExpired("2026-03-05 01:00:01"))
    }

    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun media(id: String, position: Double, playlist: String = "p1", vararg extra: Pair<String, Any>) =
        mapOf("id" to id, "playlist_id" to playlist, "station_id" to "s", "url" to "https://cdn.test/$id.png",
            "position" to position) + extra

    private fun saveManifest(vararg medias: Map<String, Any>) = runBlocking {
        db.appDao().saveManifest(ManifestCache(json = Gson().toJson(mapOf("manifest_version" to "1",
            "has_changes" to true, "medias" to medias)), version = "1", timestamp = 0))
    }

    @Test
    fun `playlist keeps scheduled items in order and priority items pre-empt the rest`() = runBlocking {
        serverNow("2026-03-04 12:00:00")
        val manager = PlaylistManager(db.appDao(), validator)
        // With no manifest stored, the result reports hasManifest false.
        assertFalse(manager.loadPlaylist().hasManifest)

        // a, b and c pass every rule, while the other three each fail one. sunday is limited to
        // weekday 1, and night to 20:00 to 23:00, which is outside the pinned 12:00.
        val normal = arrayOf(
            media("a", 2.0), media("b", 1.0, "p2"), media("c", 1.0, "p1"),
            media("expired", 0.0, "p1", "expires" to "2026-03-01 00:00:00"),
            media("sunday", 0.0, "p1", "playlist_semana" to "1"),
            media("night", 0.0, "p1", "playlist_time_start" to "20:00", "playlist_time_end" to "23:00")
        )
        saveManifest(*normal)
        val result = manager.loadPlaylist()
        // Sorted by position. c comes before b at the same 1.0 although it is listed after it, and
        // it has the lower playlist id.
        assertEquals(listOf("c", "b", "a"), result.items.map { it.id })
        assertFalse(result.isPriorityMode)
        // The playlist expiry one second before now makes the item fully expired.
        assertTrue(manager.isFullyExpired(result.items.first().copy(playlistExpires = "2026-03-04 11:59:59")))

        // Um item prioritário fora da janela não esconde os demais; dentro dela, só prioritários tocam
        saveManifest(*normal, media("late", 0.0, "p1", "priority" to 1, "start" to "2026-03-04 12:00:01"))
        assertEquals(listOf("c", "b", "a"), manager.loadPlaylist().items.map { it.id })
        // Both priority items are active and replace the normal ones, ordered by position: late
        // (0.0) before urgent (9.0).
        saveManifest(*normal, media("urgent", 9.0, "p3", "priority" to 1), media("late", 0.0, "p1", "priority" to 1))
        val priority = manager.loadPlaylist()
        assertTrue(priority.isPriorityMode)
        assertEquals(listOf("late", "urgent"), priority.items.map { it.id })

        // Truncated JSON still counts as a stored manifest, but it yields no items and does not
        // throw.
        db.appDao().saveManifest(ManifestCache(json = "{medias:[", version = "2", timestamp = 0))
        val broken = manager.loadPlaylist()
        assertTrue(broken.hasManifest && broken.items.isEmpty())
    }
}
