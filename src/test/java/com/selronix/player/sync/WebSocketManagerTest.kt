/*
 * Connects a WebSocketManager to StubServer's /ws endpoint and checks traffic both ways. Server
 * pushes must reach the matching handler callbacks, a server ping must get a pong, and each
 * command must get a command_response built from onCommandReceived's result. The handler writes
 * one string per callback into events, which the test thread polls. Pushes are sent only after the
 * socket is open on both sides, because push returns false and sendCommand throws when the station
 * has none.
 */
package com.selronix.player.sync

import com.selronix.player.stubs.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketManagerTest {

    private val server = StubServer.shared
    /**
     * A copy-on-write list, because callbacks arrive on IO threads while the test thread reads it.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val handler = object : WebSocketEventHandler {
        override fun onConfigChanged() { events += "config" }
        override fun onPlaylistChanged() { events += "playlist" }
        override fun onDesignUpdated(designId: String) { events += "design $designId" }
        override fun onCommandsAvailable() {}
        override fun onScreenBrightnessPercent(percent: Int) { events += "brightness $percent" }
        override fun onAutoStartEnabledChanged(enabled: Boolean) { events += "auto_start $enabled" }
        // Echo copies the payload's v into its reply, fail returns success false, and any other
        // type gets null.
        override suspend fun onCommandReceived(commandId: String, commandType: String, payload: JSONObject) = when (commandType) {
            "echo" -> JSONObject().put("echo", payload.optString("v"))
            "fail" -> JSONObject().put("success", false)
            else -> null
        }
    }

    @Test
    fun `server pushes reach their callbacks and commands get their replies`() {
        server.reset()
        val ws = WebSocketManager("st-w", CoroutineScope(Dispatchers.IO), handler)
        ws.connect()
        server.await { "st-w" in server.wsConnections && ws.isConnected() }

        server.push("st-w", JSONObject().put("type", "ping").put("ping_id", "p1"))
        server.await { server.wsMessages.any { it.optString("type") == "pong" && it.optString("ping_id") == "p1" } }

        listOf(
            JSONObject().put("type", "playlist_changed"),
            JSONObject().put("type", "config_changed"),
            JSONObject().put("type", "set_brightness").put("data", JSONObject().put("brightness_percent", 40)),
            JSONObject().put("type", "set_auto_start").put("data", JSONObject().put("enabled", false)),
        ).forEach { server.push("st-w", it) }
        // Four events, one per push, expected in push order.
        server.await { events.size == 4 }
        assertEquals(listOf("playlist", "config", "brightness 40", "auto_start false"), events)

        val echo = server.sendCommand("st-w", "echo", JSONObject().put("v", "x"))
        server.sendCommand("st-w", "unknown", commandId = "c-unknown")
        server.sendCommand("st-w", "fail", commandId = "c-fail")
        // Each of the three commands yields exactly one reply.
        server.await { server.commandReplies.size == 3 }
        // The echo command's id is sent again; its second reply must carry dedup true in data.
        server.sendCommand("st-w", "echo", commandId = echo)
        server.await { server.commandReplies.size == 4 }
        fun replies(id: String) = server.commandReplies.filter { it.getString("command_id") == id }
        assertEquals("success", replies(echo)[0].getString("status"))
        assertEquals("x", replies(echo)[0].getJSONObject("data").getString("echo"))
        assertTrue(replies(echo)[1].getJSONObject("data").getBoolean("dedup"))
        // A type the handler answers with null gets status error and code E005; a false success
        // also gives status error.
        assertEquals("E005", replies("c-unknown")[0].getJSONObject("data").getString("code"))
        assertEquals("error", replies("c-unknown")[0].getString("status"))
        assertEquals("error", replies("c-fail")[0].getString("status"))
        ws.disconnect()
    }
}
