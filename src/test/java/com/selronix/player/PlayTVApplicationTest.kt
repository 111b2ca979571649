/*
 * Checks under Robolectric that the application is PlayTVApplication, that startup created the
 * keep-alive channel and a high-importance reopen channel, and that its Room database holds no
 * completed media.
 */
package com.selronix.player

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.selronix.player.persistence.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayTVApplicationTest {

    @Test
    fun `application starts with its database and notification channels`() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is PlayTVApplication)

        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel("keep_alive_channel"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("reopen_channel").importance)

        val completed = runBlocking { AppDatabase.getDatabase(app).appDao().countCompletedMedia() }
        assertEquals(0, completed)
        // Room opens the database lazily, so this holds after the query above has run.
        assertTrue(AppDatabase.getDatabase(app).isOpen)
    }
}
