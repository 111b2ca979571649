/*
 * Sends panel commands and WebSocket pushes through the stub server to a PlayerActivity that setUp
 * brings to Playing with a socket open for st-1. It then checks the effect on views, preferences,
 * the database, Robolectric shadows or logs. command() sends an action and returns the reply whose
 * command_id matches the id sendCommand gave; ok() also requires status success and returns the
 * data object. Private fields are read by reflection through field(), so renaming
 * healthCheckReporter, memoryWatchdog or activeSyncMode breaks those checks.
 */
package com.selronix.player.app

import android.os.PowerManager
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.device.PreferencesManager
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.R
import com.selronix.player.monitoring.HealthCheckReporter
import com.selronix.player.monitoring.MemoryWatchdog
import com.selronix.player.persistence.AppDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/** The panel's commands and pushes over the WebSocket, to a player that is playing. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val kit = AppTestKit(app)
    private val server = kit.server
    private lateinit var player: PlayerActivity

    @Before
    fun setUp() {
        kit.prepare()
        server.addStation("ABC123", "tok-1", "st-1")
        server.markPaid("st-1")
        kit.addItems("st-1")
        // Stored credentials plus the Authenticated state let the player start without the login
        // screen.
        runBlocking { PreferencesManager(app).run { setToken("tok-1"); setStationId("st-1") } }
        AppStateMachine.transitionTo(PlayerState.Authenticated)
        player = kit.open(PlayerActivity::class.java)
        // No command is sent until the player plays and the server holds a connection for st-1.
        kit.settle { AppStateMachine.state.value == PlayerState.Playing && "st-1" in server.wsConnections }
    }

    @After
    fun tearDown() = kit.finish()

    private fun command(action: String, params: JSONObject = JSONObject()): JSONObject {
        // Replies are matched by id because commandReplies keeps the replies to every earlier
        // command.
        val id = server.sendCommand("st-1", action, params)
        kit.settle { server.commandReplies.any { it.optString("command_id") == id } }
        // Only the first reply with this id is returned; a duplicate would be ignored.
        return server.commandReplies.first { it.optString("command_id") == id }
    }

    private fun ok(action: String, params: JSONObject = JSONObject()) = command(action, params).also {
        // The whole reply is the failure message, so an error reply shows its code and data.
        assertEquals(it.toString(), "success", it.optString("status"))
    }.getJSONObject("data")

    private fun paused() = ok("is_paused").getBoolean("paused")

    @Test
    fun `each command gets its reply and does its job`() {
        ok("pause")
        assertTrue(paused())
        ok("resume")
        assertTrue(!paused())
        ok("toggle_pause")
        assertTrue(paused())

        // Manifest requests counted before force_sync; a higher count afterwards proves a new sync
        // ran.
        val syncs = server.manifests.size
        ok("force_sync")
        kit.settle { server.manifests.size > syncs }

        // The overlay joins title, text and "— " plus the user name as three lines, and should
        // vanish after duration_ms, 5000 ms.
        ok("show_overlay", JSONObject().put("text", "Reunião às 15h").put("title", "Aviso").put("user_name", "Ana").put("duration_ms", 5000))
        val root = player.findViewById<ViewGroup>(R.id.rootContainer)
        // single() fails if the root holds no TextView child or more than one.
        val overlay = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().single()
        assertEquals("Aviso\nReunião às 15h\n— Ana", overlay.text.toString())
        kit.idle(5000)
        // indexOfChild returns -1 once the overlay has been detached after the 5000 ms.
        assertEquals(-1, root.indexOfChild(overlay))

        // capture_screen is checked through the uploaded screenshot, matched by command id, not
        // through the reply.
        val capture = server.sendCommand("st-1", "capture_screen", JSONObject().put("max_width", 320).put("quality", 50))
        kit.settle { server.screenshots.any { it.optString("command_id") == capture } }
        val shot = server.screenshots.single()
        assertEquals(listOf("st-1", "tok-1"), listOf(shot.getString("station_id"), shot.getString("token")))
        // A non-empty image no wider than the requested max_width of 320.
        assertTrue(shot.getInt("image_size") > 0 && shot.getInt("width") <= 320)

        ok("check_app_update", JSONObject().put("force", true))
        // Not device owner: the reboot falls back to PowerManager, after the reply went out
        ok("reboot_device")
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // The reboot is delayed: zero reboots right after the reply, one after 800 ms of looper
        // time.
        assertEquals(0, power.timesRebooted)
        kit.idle(800)
        assertEquals(1, power.timesRebooted)

        val unknown = command("dance")
        // An unknown action gets status error with code E005 in its data.
        assertEquals("error" to "E005", unknown.optString("status") to unknown.getJSONObject("data").optString("code"))

        ok("restart_app")
        kit.idle(800)
        // At least two CREATED entries for PlayerActivity: the one from setUp and the one after
        // restart_app.
        assertTrue(ShadowLog.getLogsForTag("LifecycleMonitor").count { it.msg.contains("PlayerActivity") && it.msg.endsWith("CREATED") } >= 2)
    }

    @Test
    fun `pushes dim the screen, save auto-start and resync a changed playlist`() {
        val content = player.findViewById<ViewGroup>(android.R.id.content)
        // Alpha of the dim overlay found by its tag, or null while there is none.
        fun dim() = content.findViewWithTag<View>("playtv_brightness_dim_overlay")?.alpha
        server.push("st-1", JSONObject().put("type", "set_brightness").put("data", JSONObject().put("brightness_percent", 40)))
        // Brightness 40 gives alpha 0.6, that is 1 − 40/100; the 25 band below gives 0.75.
        kit.settle { dim() == 0.6f }
        // A single band from 00:00 covers the current time of day, whatever it is.
        val band = JSONObject().put("start_time", "00:00").put("brightness_percent", 25)
        server.push("st-1", JSONObject().put("type", "set_brightness_schedule").put("data", JSONObject().put("schedule", JSONArray().put(band))))
        kit.settle { dim() == 0.75f }

        server.push("st-1", JSONObject().put("type", "set_auto_start").put("data", JSONObject().put("enabled", false)))
        kit.settle { !PreferencesManager(app).isAutoStartEnabled() }

        // A third item, position 3 with 64 bytes, exists only on the server until playlist_changed
        // makes the player sync again.
        server.addItem("st-1", mapOf("id" to "img3", "playlist_id" to "p1", "station_id" to "st-1", "position" to 3,
            "url" to server.addFile("img3.png", ByteArray(64) { 1 }), "duration" to 10, "file_size" to 64))
        server.push("st-1", JSONObject().put("type", "playlist_changed"))
        val dao = AppDatabase.getDatabase(app).appDao()
        kit.settle { runBlocking { dao.getMedia("img3")?.status } == "completed" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun `the centre key pauses the video view, the watchdog follows each new player and a failed software recovery ends`() {
        // As a video starts, the renderer makes its view and player
        fun newVideoPlayer() = player.renderer.run { releasePlayer(); initializePlayer() }
        // The video container must be visible for the video view to receive the key.
        player.findViewById<View>(R.id.videoContainer).visibility = View.VISIBLE
        // Releasing and recreating the renderer's player does what starting a video does.
        newVideoPlayer()
        kit.idle(100) // laid out, so the focused view gets the key
        // The centre key pauses, as the is_paused command confirms.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(paused())
        // A second new player must make the watchdog log its re-vinculado message.
        newVideoPlayer()
        assertTrue(ShadowLog.getLogsForTag("PlaybackWatchdog").any { it.msg.contains("re-vinculado") })

        // A black screen: the software-decoder recovery finds no frame, and the player stops recovering
        player.playbackWatchdog.onBlackScreenDetected!!()
        // After 100 ms recovery is under way; settle then advances 1 s per check until it ends.
        kit.idle(100)
        assertTrue(player.isRecovering())
        kit.settle { kit.idle(1000); !player.isRecovering() }
    }

    @Test
    fun `health reports and memory checks follow the state, and a memory emergency restarts the app`() {
        // Private fields read by reflection; their names must match PlayerActivity's and
        // MemoryWatchdog's.
        val health = field<HealthCheckReporter>(player, "healthCheckReporter")
        val memory = field<MemoryWatchdog>(player, "memoryWatchdog")
        assertEquals("playing", health.currentStatus)
        AppStateMachine.transitionTo(PlayerState.Syncing)
        kit.idle()
        // Entering Syncing sets the health status to syncing and turns the memory watchdog's sync
        // mode on; Playing turns it off.
        assertEquals("syncing" to true, health.currentStatus to field<Boolean>(memory, "activeSyncMode"))
        AppStateMachine.transitionTo(PlayerState.Playing)
        kit.idle()
        assertFalse(field<Boolean>(memory, "activeSyncMode"))

        // Invoking the emergency callback directly must kill this process, as ShadowProcess
        // records.
        memory.onMemoryEmergency!!(0.03f)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
