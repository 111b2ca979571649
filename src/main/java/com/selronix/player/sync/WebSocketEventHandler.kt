package com.selronix.player.sync

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Callbacks for events received over the WebSocket.
 */
interface WebSocketEventHandler {
    /**
     * Called when a configuration change notification is received.
     */
    fun onConfigChanged()
    
    /**
     * Called when a playlist change notification is received.
     */
    fun onPlaylistChanged()
    
    /**
     * Called when a design update notification is received.
     * @param designId The ID of the design that was updated.
     */
    fun onDesignUpdated(designId: String)
    
    /**
     * Called when commands are available from the server.
     */
    fun onCommandsAvailable()

    /**
     * Called when the server pushes a brightness schedule update via WebSocket.
     * @param schedule The brightness schedule JSON array.
     */
    fun onBrightnessScheduleReceived(schedule: JSONArray) {}

    /**
     * Called when the server pushes a screen brightness percent update via WebSocket.
     * @param percent Brightness in percent.
     */
    fun onScreenBrightnessPercent(percent: Int) {}

    /**
     * Called when the server pushes an auto-start enable/disable update via WebSocket.
     */
    fun onAutoStartEnabledChanged(enabled: Boolean) {}

    /**
     * Handles a pushed command and returns its result JSON, or null. Defaults to
     * `null` so implementations don't have to override it.
     */
    @Throws(JSONException::class)
    suspend fun onCommandReceived(commandId: String, commandType: String, payload: JSONObject): JSONObject? = null
}
