/*
 * Runs AppUpdateManager under Robolectric against the shared stub server. The first offer carries
 * a SHA-256 that does not match the bytes; it must leave no file, no recorded attempt and no
 * installer session. Then the same APK with its real digest must be written byte for byte, record
 * version 41 and open one session.
 */
package app.update

import android.os.Environment
import com.selronix.player.stubs.StubServer
import java.io.File
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    private val server = StubServer.shared
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `an offered APK is downloaded, checked and handed to the installer, a wrong SHA-256 is refused`() = runTest {
        // The server is shared across tests, so offers left by other tests are cleared first.
        server.reset()
        val apk = "PK fake apk".toByteArray()
        val attempts = app.getSharedPreferences("app_update", 0)
        val installer = app.packageManager.packageInstaller
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "playtvi-update.apk")

        server.offerUpdate(41, "2.7", apk, sha256 = "0".repeat(64))
        AppUpdateManager(app).checkForUpdate(force = true) // its 30 min back-off passes in virtual time
        assertFalse(file.exists())
        assertFalse(attempts.contains("install_attempt_version_code"))
        assertEquals(0, installer.allSessions.size)

        // A new manager instance is created, so no in-memory state from the refused attempt
        // carries over.
        server.offerUpdate(41, "2.7", apk)
        AppUpdateManager(app).checkForUpdate(force = true)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(41, attempts.getInt("install_attempt_version_code", 0))
        assertEquals(1, installer.allSessions.size)
    }
}
