/*
 * Robolectric tests that run SyncManager against the shared StubServer. Each test builds a
 * station's playlist items on the server and calls syncManifest. It then checks the Room tables
 * through the DAO, the global AppStateMachine state, how many times onBeforeCleanup fired, and
 * what the server recorded. setUp must run first for every test, because the DownloadManager
 * singleton, the server, the database and the state machine all outlive a single test. The last
 * test instead drives NetworkMonitor through the callback registered on the shadowed
 * ConnectivityManager and through Robolectric's clock.
 */
package com.selronix.player.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.device.PreferencesManager
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.download.DownloadManager
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.stubs.StubServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {

    private val server = StubServer.shared
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).appDao()
    /**
     * Every item serves these same 2004 bytes (4 + 2000), and that size is sent as its file_size.
     */
    private val jpeg = byteArrayOf(-1, -40, -1, -32) + ByteArray(2000)
    /**
     * Counts onBeforeCleanup calls. The tests read one more call as a drastic change and no new
     * call as a normal one.
     */
    private var cleanups = 0
    /**
     * Lazy, so SyncManager and DownloadManager.getInstance are reached only from a test body,
     * after setUp has cleared the singleton's INSTANCE field.
     */
    private val sync by lazy { SyncManager(app, DownloadManager.getInstance(app)).apply { onBeforeCleanup = { cleanups++ } } }

    @Before
    fun setUp() = runBlocking {
        // A manager left by another test class reads that test's app (token) through its reporter
        DownloadManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        server.reset()
        server.addStation("S1", "tok-s", "st-s")
        // Room's clearAllTables refuses to run on the main thread, which under Robolectric is the
        // test thread, hence the IO dispatcher.
        withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() }
        // Matches the token of station S1 added above, so the server accepts the app's
        // token-checked requests.
        PreferencesManager(app).setToken("tok-s")
        // Gives the root path 100,000 blocks, all free and available, so any free-space check sees
        // room for downloads.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Sets a network with the internet capability as the active one, so the app sees itself
        // online.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // AppStateMachine is process-wide, so each test starts from Unconfigured and then
        // Authenticated, whatever the previous test left.
        AppStateMachine.transitionTo(PlayerState.Unconfigured)
        AppStateMachine.transitionTo(PlayerState.Authenticated)
    }

    /**
     * Each id becomes one item of playlist p1 with its own file. Every item has position 1, so the
     * server's stable sort by position keeps the order they were added. Each addItem call bumps
     * the station version, so add("a", "b") moves it two steps.
     */
    private fun add(vararg ids: String) = ids.forEach {
        server.addItem("st-s", mapOf("id" to it, "playlist_id" to "p1", "station_id" to "st-s", "position" to 1,
            "url" to server.addFile("$it.jpg", jpeg), "file_size" to jpeg.size))
    }

    /** A sync the guard would skip (same version within 30 s) is let through, as a push does. */
    private suspend fun resync() = sync.apply { invalidateSyncGuard() }.syncManifest()

    @Test
    fun `a new manifest is saved, its media downloaded and the grid reported`() = runBlocking {
        add("m1")
        assertTrue(sync.syncManifest().success)
        // The server version starts at 1, and one add makes it "st-s-v2", the value that must be
        // saved.
        assertEquals(server.station("st-s").manifestVersion, dao.getManifest()!!.version)
        assertEquals("completed", dao.getMedia("m1")!!.status)
        assertEquals(PlayerState.Downloading, AppStateMachine.state.value)
        // The status report is sent asynchronously, so the server's records are polled (5 s by
        // default) until one lists only m1 as current.
        server.await { server.downloadStatus.any { it.getJSONArray("current_media_ids").toString() == "[\"m1\"]" } }
    }

    @Test
    fun `refused credentials unconfigure, an unreachable server keeps the cached manifest offline`() = runBlocking {
        add("m1")
        sync.syncManifest()
        val cached = dao.getManifest()!!.version
        // Both codes are checked from Authenticated. resync is needed because the version has not
        // changed since the first sync.
        for (code in listOf(401, 403)) {
            server.failPaths["manifest.php"] = code
            AppStateMachine.transitionTo(PlayerState.Authenticated)
            assertFalse(resync().success)
            assertEquals(PlayerState.Unconfigured, AppStateMachine.state.value)
        }
        server.failPaths.clear()
        // Offline makes the server drop every connection, so the call fails without any HTTP code,
        // unlike the 401 and 403 rounds.
        server.offline = true
        AppStateMachine.transitionTo(PlayerState.Authenticated)
        assertFalse(resync().success)
        server.offline = false
        assertEquals(PlayerState.OfflinePlaying, AppStateMachine.state.value)
        assertEquals(cached, dao.getManifest()!!.version)
        assertNotNull(dao.getMedia("m1"))
    }

    @Test
    fun `one empty manifest keeps the content, a second in a row clears it`() = runBlocking {
        add("m1")
        sync.syncManifest()
        // Clearing bumps the version, so manifest.php reports a change with an empty medias array.
        server.clearItems("st-s")
        assertEquals("Empty manifest unconfirmed", resync().errorMessage)
        assertNotNull(dao.getMedia("m1"))
        // This is still the single call from the first sync: the refused empty manifest ran no
        // cleanup.
        assertEquals(1, cleanups)
        // The second empty manifest in a row is taken: the media table is emptied, the new version
        // is saved and the state becomes WaitingForContent.
        assertTrue(resync().success)
        assertEquals(emptyList<Any>(), dao.getAllMedia())
        assertEquals(server.station("st-s").manifestVersion, dao.getManifest()!!.version)
        assertEquals(PlayerState.WaitingForContent, AppStateMachine.state.value)
    }

    @Test
    fun `a small change cleans up 5 s later, a drastic one stops playback and cleans up first, and downloads are reported`() = runBlocking {
        add("a", "b", "c", "d")
        sync.syncManifest()
        assertEquals(1, cleanups) // first manifest: drastic
        server.removeItem("st-s", "a")
        add("e")
        assertTrue(resync().success)
        assertEquals(1, cleanups) // one of four replaced: normal
        // Right after the normal sync, "a" is still stored; its removal waits for the delayed
        // cleanup.
        assertNotNull(dao.getMedia("a"))
        // 8 s covers the 5 s delay. The DAO call suspends while await takes a plain lambda, hence
        // runBlocking inside it.
        server.await(8000) { runBlocking { dao.getMedia("a") } == null }
        // The items are now b, c, d and e, so dropping two of them removes half the set.
        server.removeItem("st-s", "b")
        server.removeItem("st-s", "c")
        assertTrue(resync().success)
        assertEquals(2, cleanups) // two of four removed: drastic
        assertEquals("completed", dao.getMedia("e")!!.status)
        // The reports array is matched as JSON text, so d's entry must put media_id first and
        // status right after it.
        server.await { server.downloadStatus.any { it.getJSONArray("reports").toString().contains("{\"media_id\":\"d\",\"status\":\"success\"") } }
    }

    @Test
    fun `a connection that drops and comes back within 5 s of the last return is announced once the window ends`() = runBlocking {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val restored = AtomicInteger()
        val monitor = NetworkMonitor(app).apply { onNetworkRestored = { restored.incrementAndGet() } }
        // Launched in the runBlocking scope, so the monitor's coroutines run only while the test
        // thread is suspended, as in the delay loop below.
        monitor.startMonitoring(this)
        // single() fails unless startMonitoring registered exactly one callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        // Both drop-and-return pairs happen at the same clock time, so the second return falls
        // within 5 s of the first.
        repeat(2) { callback.onUnavailable(); callback.onAvailable(cm.activeNetwork!!) }
        // Another 6 s moves the clock past the 5 s window after the second return.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        // Waits for two announcements from the two returns. withTimeout fails the test after 10 s,
        // and delay yields the thread to the monitor's coroutines.
        withTimeout(10_000) { while (restored.get() < 2) delay(50) }
        monitor.stopMonitoring()
    }
}
