package com.selronix.player.app

import app.state.AppStateMachine
import app.state.PlayerState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import v4.R_string

class PlayerActivity {

    /**
     * Chamado pelo recovery manager quando o app é reiniciado.
     */
    internal object RestartRecoveryHandler : () -> Unit {
        override fun invoke() {
            android.util.Log.w("PlayerActivity", "\uD83D\uDD04 App restart initiated by recovery manager")
            com.selronix.player.monitoring.RemoteLogger.log("warning", "recovery", "App REINICIADO pelo recovery (nível 3)")
        }
    }

    /**
     * Lida com mudanças de configuração da estação recebidas via WebSocket.
     */
    internal inner class ConfigChangeHandler {
        suspend fun handle() {
            // Failures are logged and not rethrown to the caller.
            try {
                stationConfigChecker.checkConfig()
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Error handling config change", e)
            }
        }
    }

    /**
     * Lida com atualizações de design recebidas via WebSocket.
     */
    internal inner class DesignUpdateHandler(private val mediaId: String) {
        suspend fun handle() {
            try {
                android.util.Log.d("PlayerActivity", "WS: Design updated for $mediaId")
                // The sync guard is invalidated before syncManifest is called. Any failure in
                // either step is only logged.
                syncManager.invalidateSyncGuard()
                syncManager.syncManifest()
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Error handling design update", e)
            }
        }
    }

    internal inner class DownloadProgressUpdater {
        /** Atualiza a UI de loading com o progresso do download. */
        suspend fun invoke(progress: com.selronix.player.download.DownloadManager.DownloadProgress) {
            // Só mostra se ainda está na tela de loading
            if (loadingLayout.visibility != android.view.View.VISIBLE) return

            if (progress.activeDownloads > 0) {
                loadingText.setText(R_string.loading_downloading)
                // Shows the file currently in progress out of the total. For example, 2 completed
                // and 3 pending reads as file 3 of 5.
                loadingDetails.text = getString(
                    R_string.loading_file_count,
                    progress.totalCompleted + 1,
                    progress.totalCompleted + progress.totalPending
                )
                loadingDetails.visibility = android.view.View.VISIBLE

                // Truncates rather than rounds, so averageProgress 0.456 shows 45.
                val pct = (progress.averageProgress * 100).toInt()
                loadingPercent.text = getString(R_string.loading_percent, pct)
                loadingPercent.visibility = android.view.View.VISIBLE
            } else {
                // Only the details and percent are hidden. loadingText keeps whatever it last
                // showed.
                loadingDetails.visibility = android.view.View.GONE
                loadingPercent.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * Redimensiona o bitmap recebido, comprime como JPEG e envia
     * para apiv2/screenshot.php.
     * Recicla o bitmap original ao final.
     */
    private inner class ScreenshotUploader(
        private val source: android.graphics.Bitmap,
        private val maxWidth: Int,
        private val quality: Int,
        private val commandId: String
    ) {
        /**
         * Never upscales and keeps the aspect ratio. For example, 1920x1080 with maxWidth 1280
         * gives a ratio of 0.667 and 1280x720; widths at or below maxWidth return source itself.
         */
        private fun scaleSource(): android.graphics.Bitmap {
            return  if (source.width > maxWidth) {
                val ratio = maxWidth.toFloat() / source.width.toFloat()
                val targetH = (source.height * ratio).toInt()
                android.graphics.Bitmap.createScaledBitmap(source, maxWidth, targetH, true)
            } else {
                source
            }
        }
    
        /**
         * Scaled starts as source so a failure before scaling never treats source as a separate
         * copy. Source is recycled in finally on every path, including the early return when no
         * token is stored.
         */
        suspend fun upload() {
            var scaled: android.graphics.Bitmap = source
            try {
                scaled = scaleSource()
    
                val baos = java.io.ByteArrayOutputStream()
                scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, baos)
                val bytes = baos.toByteArray()
    
                val token = prefs.getToken()
    
                if (token == null) {
                    android.util.Log.w("PlayerActivity", "captura: token ausente, abortando upload")
                    return
                }
    
                // A missing station id is still sent, as an empty form field.
                val stationId = prefs.getStationId() ?: ""
                val client = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
    
                val body = okhttp3.MultipartBody.Builder()
                    .setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("station_id", stationId)
                    .addFormDataPart("command_id", commandId)
                    .addFormDataPart("width", scaled.width.toString())
                    .addFormDataPart("height", scaled.height.toString())
                    .addFormDataPart(
                        "image",
                        "screenshot.jpg",
                        bytes.toRequestBody("image/jpeg".toMediaType())
                    )
                    .build()
    
                val request = okhttp3.Request.Builder()
                    .url("https://api.example/apiv2/screenshot.php")
                    .addHeader("Authorization", "Bearer $token")
                    .post(body)
                    .build()
    
                // use closes the response on both the success and the failure branch. A non-2xx
                // status is only logged, never thrown.
                client.newCall(request).execute().use { response ->
                    android.util.Log.d("PlayerActivity", "screenshot upload HTTP ${response.code} (${bytes.size} bytes)")
                    if (response.isSuccessful) {
                        com.selronix.player.monitoring.RemoteLogger.log(
                            "info", "screenshot",
                            "Captura enviada OK (${bytes.size / 1024}KB, ${scaled.width}x${scaled.height})"
                        )
                    } else {
                        com.selronix.player.monitoring.RemoteLogger.log(
                            "warning", "screenshot",
                            "Upload de captura falhou: HTTP ${response.code}"
                        )
                    }
                }
                // Only a distinct scaled copy is recycled here, because source is recycled in
                // finally.
                if (scaled !== source) {
                    try {
                        scaled.recycle()
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("PlayerActivity", "Upload screenshot falhou: ${e.message}", e)
                com.selronix.player.monitoring.RemoteLogger.log(
                    "warning", "screenshot", "Upload de captura falhou: ${e.message}"
                )
            } finally {
                try {
                    source.recycle()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Registra avisos de memória (nível warning).
     */
    private object MemoryWarningLogger : (Float) -> Unit {
        override fun invoke(level: Float) {
            // level is a fraction of free memory, so 0.153 is logged as 15%.
            android.util.Log.w("PlayerActivity", "\u26A0\uFE0F Memory warning: ${(level * 100).toInt()}% free")
        }
    }

    /**
     * Registra avisos de memória (nível crítico).
     */
    private object MemoryCriticalLogger : (Float) -> Unit {
        override fun invoke(level: Float) {
            android.util.Log.w("PlayerActivity", "\uD83D\uDEA8 Memory critical: ${(level * 100).toInt()}% free")
        }
    }

    /** Para o scheduler e passa para o estado de sincronização. */
    private inner class SchedulerStopper {
        suspend operator fun invoke() {
            // The scheduler is stopped before the state becomes Syncing. The 200 ms delay runs
            // after the transition, before the caller resumes.
            scheduler.stop()
            AppStateMachine.transitionTo(PlayerState.Syncing)
            delay(200)
        }
    }

    private inner class StateCollector : FlowCollector<PlayerState> {
        override suspend fun emit(value: PlayerState) {
            // For every emitted state, the state is handled before the UI is updated.
            handlePlayerState(value)
            updatePlayerUi(value)
        }
    }
}
