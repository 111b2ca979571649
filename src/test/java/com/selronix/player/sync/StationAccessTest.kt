/*
 * Runs HeartbeatManager and StationConfigChecker against one in-process stub server. Before each
 * test the server is reset and holds a single station. The token for that station is saved in
 * preferences, the app database is cleared, and the active network reports a validated connection.
 * Tests then change station flags or failing paths on the server. They read back the player state,
 * the access answers, the reported formats and the stored preferences.
 */
package com.selronix.player.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.device.LocationFileManager
import app.device.PreferencesManager
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Heartbeat and access (access.php) and the station config check (session, validate, ping). */
@RunWith(RobolectricTestRunner::class)
class StationAccessTest {

    /**
     * One server instance for the whole process, hence the reset in setUp.
     */
    private val server = StubServer.shared
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)

    @Before
    fun setUp() = runBlocking {
        server.reset()
        server.addStation("S2", "tok-h", "st-h").apply { city = "Recife"; state = "PE" }
        // Room rejects clearAllTables on the main thread, so it runs on IO.
        withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() }
        prefs.setToken("tok-h")
        network(validated = true)
    }

    /**
     * Sets the active network's capabilities. Without VALIDATED, the access check answers null.
     */
    private fun network(validated: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Walks the state machine back to Playing before each heartbeat, since the previous heartbeat
     * may have left it Blocked.
     */
    private fun play() = listOf(PlayerState.Unconfigured, PlayerState.Authenticated, PlayerState.Playing)
        .forEach { AppStateMachine.transitionTo(it) }

    @Test
    fun `the heartbeat blocks a disabled or unpaid station and lets a paid one play`() = runBlocking {
        val heartbeat = HeartbeatManager(app)
        val station = server.station("st-h")
        station.enabled = false
        play()
        // sendHeartbeat returns true here even though the answer blocks playback.
        assertTrue(heartbeat.sendHeartbeat())
        assertEquals(PlayerState.Blocked("Estação desativada"), AppStateMachine.state.value)
        station.enabled = true
        play()
        heartbeat.sendHeartbeat()
        assertEquals(PlayerState.Blocked("Pagamento pendente"), AppStateMachine.state.value)
        server.markPaid("st-h")
        play()
        heartbeat.sendHeartbeat()
        assertEquals(PlayerState.Playing, AppStateMachine.state.value)
        // Three heartbeats make three access requests, each carrying device_info with the device
        // model.
        assertEquals(3, server.accessRequests.size)
        assertEquals(android.os.Build.MODEL, server.accessRequests[0].getJSONObject("device_info").getString("device_model"))
    }

    @Test
    fun `access is allowed only when paid, unknown offline`() = runBlocking {
        val heartbeat = HeartbeatManager(app)
        // An unpaid station gives false and a paid one true. Without a validated network the
        // answer is null, neither allowed nor denied.
        assertEquals(false, heartbeat.checkAccessAllowed())
        server.markPaid("st-h")
        assertEquals(true, heartbeat.checkAccessAllowed())
        network(validated = false)
        assertNull(heartbeat.checkAccessAllowed())
    }

    @Test
    fun `the config check applies format, auto-start and location, taking the format from validate when session fails`() {
        server.station("st-h").apply { format = "VD"; autoStart = false }
        val formats = mutableListOf<String>()
        // Collects every format the checker reports, in order.
        val checker = StationConfigChecker(app).apply { onFormatChanged = { formats += it } }
        check(checker)
        assertEquals(listOf("VD"), formats)
        assertFalse(prefs.isAutoStartEnabled())
        // The check also stores the station's city and state in preferences.
        runBlocking { assertEquals("Recife" to "PE", LocationFileManager.getCityStateFromPreferences(app)) }

        // With session.php failing with 403, the format comes from validate, and VERTICAL_LEFT is
        // both reported and stored as VE.
        server.failPaths["session.php"] = 403
        server.station("st-h").format = "VERTICAL_LEFT"
        check(checker)
        assertEquals(listOf("VD", "VE"), formats)
        runBlocking { assertEquals("VE", prefs.getFormato()) }
    }

    /** checkConfig hands the format change to the main thread: run it aside and let the main looper turn. */
    private fun check(checker: StationConfigChecker) {
        // Idles the main looper every 10 ms while the IO job is active, with no cap on the number
        // of rounds.
        val job = CoroutineScope(Dispatchers.IO).launch { checker.checkConfig() }
        while (job.isActive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }
}
