/*
 * Checks that stored views, remote logs, a health report and a crash file from a previous run
 * reach the stub server. Each case calls the sender and waits with await or awaitRecord for the
 * matching record. setUp resets the server and stores token tok-r and station st-r. RemoteLogger
 * keeps its buffer between tests, so the last test flushes after lifting the failures.
 */
package com.selronix.player.monitoring

import app.device.PreferencesManager
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.OfflineView
import com.selronix.player.stubs.StubServer
import com.selronix.player.sync.ViewsSyncManager
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Proof-of-play views, remote logs, the health report and crash files reach the server. */
@RunWith(RobolectricTestRunner::class)
class ServerReportsTest {

    private val server = StubServer.shared
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)

    @Before
    fun setUp() = runBlocking {
        server.reset()
        server.addStation("R1", "tok-r", "st-r")
        prefs.setToken("tok-r")
        prefs.setStationId("st-r")
    }

    @Test
    fun `stored views go up in one batch and are marked synced`() = runBlocking {
        val dao = AppDatabase.getDatabase(app).appDao()
        // Room forbids clearAllTables on the main thread, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { AppDatabase.getDatabase(app).clearAllTables() }
        (1..3).forEach { dao.insertView(OfflineView(mediaId = "m$it", playlistId = "p", viewDateTime = "2030-01-01 10:00:0$it", durationMs = 1000L)) }
        ViewsSyncManager(app).syncViews()
        // One post carries all three views in insertion order m1, m2, m3.
        val views = server.awaitRecord(server.views).getJSONArray("views")
        assertEquals(listOf("m1", "m2", "m3"), (0 until views.length()).map { views.getJSONObject(it).getString("media_id") })
        // No pending views remain once the post succeeds.
        assertEquals(0, dao.countPendingViews())
    }

    @Test
    fun `logs, the health report and a crash left by the previous run reach the server`() = runBlocking {
        RemoteLogger.log("info", "Test", "hello server")
        RemoteLogger.flush()
        // Waits for a logs post for st-r whose entries include the message with its tag in
        // brackets.
        server.await { server.logs.any { it.getString("station_id") == "st-r" && it.getJSONArray("logs").toString().contains("[Test] hello server") } }

        // The reporter's loop waits 5 min before its first report: send one report directly.
        val health = HealthCheckReporter(prefs).apply { currentStatus = "playing"; recordError() }
        // sendReport is a private suspend function, so reflection sees a trailing Continuation
        // parameter.
        val send = HealthCheckReporter::class.java.getDeclaredMethod("sendReport", Continuation::class.java).apply { isAccessible = true }
        // The current continuation is passed in, so the report is sent within this coroutine.
        suspendCoroutineUninterceptedOrReturn<Any?> { send.invoke(health, it) }
        val report = server.awaitRecord(server.health)
        assertEquals("playing", report.getString("status"))
        // One recordError call counts as one error in the last 24 h.
        assertEquals(1, report.getInt("errors_24h"))

        // A report file left in crash_reports, as a previous run would leave it.
        val crash = File(app.filesDir, "crash_reports").apply { mkdirs() }.resolve("crash_1.txt")
        crash.writeText("exception=java.lang.IllegalStateException: boom")
        CrashReporter.install(app)
        val error = server.awaitRecord(server.errors)
        assertEquals("crash", error.getString("error_type"))
        assertTrue(error.getString("error_message").contains("boom"))
        // The file is deleted once its report is sent.
        server.await { !crash.exists() }
    }

    @Test
    fun `while the server fails, the pending-log file keeps the buffer's bound`() = runBlocking {
        // Every post to app_logs.php answers 500 until the map is cleared.
        server.failPaths["app_logs.php"] = 500
        repeat(301) { RemoteLogger.log("info", "Test", "offline $it") }
        RemoteLogger.flush()
        // 301 lines logged, but the pending file keeps only 300.
        assertEquals(300, File(app.filesDir, "diagnostics/pending_logs.tsv").readLines().size)
        server.failPaths.clear()
        RemoteLogger.flush() // sent, so no other case finds them queued
    }
}
