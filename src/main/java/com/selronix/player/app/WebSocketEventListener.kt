/*
 * Routes WebSocket push events to the activity: prefs, brightness, command processing and manifest
 * sync. Playlist, config and design events run as coroutines in lifecycleScope with the
 * application's exception handler, so they end with the activity; the other events run on the
 * caller's thread. onCommandReceived alone returns a value, the JSON reply for a command.
 */
package com.selronix.player.app

import androidx.lifecycle.lifecycleScope
import com.selronix.player.sync.WebSocketEventHandler
import kotlinx.coroutines.launch

class WebSocketEventListener(private val activity: PlayerActivity) : WebSocketEventHandler {

        /**
         * Storage errors are logged with stack trace and not rethrown to the socket layer.
         */
        override fun onAutoStartEnabledChanged(enabled: Boolean) {
            try {
                activity.prefs.setAutoStartEnabled(enabled)
                android.util.Log.i(
                        "PlayerActivity",
                        "auto_start_enabled aplicado via WS push: $enabled"
                )
            } catch (e: Exception) {
                android.util.Log.e(
                        "PlayerActivity",
                        "Falha ao aplicar auto_start_enabled via WS: ${e.message}",
                        e
                )
            }
        }

        override fun onBrightnessScheduleReceived(schedule: org.json.JSONArray) {
            // lifecycleScope is passed so the scheduler's work is bound to the activity.
            activity.brightnessScheduler.updateSchedule(activity.lifecycleScope, activity, schedule)
        }

        override fun onScreenBrightnessPercent(percent: Int) {
            // The percent is passed through unchanged; no range check happens here.
            app.device.BrightnessController.setBrightnessAndNotify(activity, percent)
        }

        override suspend fun onCommandReceived(
                commandId: String,
                commandType: String,
                payload: org.json.JSONObject
        ): org.json.JSONObject? {
            android.util.Log.d(
                    "PlayerActivity",
                    "WS: Command received: $commandType (id: $commandId)"
            )

            // Any exception still yields a reply: success false, code E999, and the class name
            // plus message, for example "IllegalStateException: erro interno" when the message is
            // null.
            return try {
                activity.commandHandler.processCommand(commandType, payload, commandId)
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Error processing command: $commandType", e)
                org.json.JSONObject().apply {
                    put("success", false)
                    put("code", "E999")
                    put(
                            "message",
                            "${e::class.java.simpleName}: ${e.message ?: "erro interno"}"
                    )
                }
            }
        }

        override fun onCommandsAvailable() {
            // Only logs; nothing is fetched here.
            android.util.Log.d("PlayerActivity", "WS: Commands available")
        }

        override fun onPlaylistChanged() {
            activity.lifecycleScope.launch(com.selronix.player.PlayTVApplication.exceptionHandler) {
                try {
                    android.util.Log.d("PlayerActivity", "WS: Playlist changed")
                    // Same order as ForceSyncAction, with the guard cleared before syncManifest,
                    // but errors are caught here.
                    activity.syncManager.invalidateSyncGuard()
                    activity.syncManager.syncManifest()
                } catch (e: Exception) {
                    android.util.Log.e("PlayerActivity", "Error handling playlist change", e)
                }
            }
        }

        override fun onConfigChanged() {
            android.util.Log.d("PlayerActivity", "WS: Config changed")
            activity.lifecycleScope.launch(com.selronix.player.PlayTVApplication.exceptionHandler) {
                // There is no try/catch here, so a failure goes to
                // PlayTVApplication.exceptionHandler; the same holds for onDesignUpdated.
                activity.ConfigChangeHandler().handle()
            }
        }

        override fun onDesignUpdated(mediaId: String) {
            activity.lifecycleScope.launch(com.selronix.player.PlayTVApplication.exceptionHandler) {
                activity.DesignUpdateHandler(mediaId).handle()
            }
        }
    }
