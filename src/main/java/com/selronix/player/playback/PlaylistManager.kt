package com.selronix.player.playback

import android.util.Log
import com.google.gson.Gson
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.ManifestResponse
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Filters the stored manifest by schedule and priority, reusing the last parse while the stored
 * JSON text is unchanged.
 */
class PlaylistManager(
    private val dao: AppDao,
    private val scheduleValidator: ScheduleValidator
) {

    companion object {
        private const val TAG = "PlaylistManager"
    }

    private var cachedManifestJson: String? = null
    private var cachedManifestResponse: ManifestResponse? = null

    // Throttle do alerta "manifest no cache mas nenhuma mídia na grade" (evita flood)
    private var lastEmptyGradeWarnAt: Long = 0
    /**
     * 10 * 60 * 1000 = 600000 ms between remote empty-schedule alerts.
     */
    private val emptyGradeWarnIntervalMs = 10 * 60 * 1000L

    suspend fun getAllManifestItems(): List<MediaItem> = withContext(Dispatchers.IO) {
        val cache = dao.getManifest() ?: return@withContext emptyList()
        try {
            // String equality on the whole JSON decides reuse, so any change to the stored text
            // forces a fresh parse.
            val manifest = if (cache.json == cachedManifestJson && cachedManifestResponse != null) {
                cachedManifestResponse!!
            } else {
                val parsed = Gson().fromJson(cache.json, ManifestResponse::class.java)
                cachedManifestJson = cache.json
                cachedManifestResponse = parsed
                parsed
            }
            // A manifest without a media list yields an empty list rather than null.
            manifest.medias ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting all manifest items", e)
            // A parse failure also yields an empty list, which callers cannot tell apart from a
            // missing manifest.
            emptyList()
        }
    }

    /**
     * Checks only the end dates of the media and the playlist. Start dates, weekdays and time
     * windows are ignored. A null, empty or unparseable date never counts as expired.
     */
    fun isFullyExpired(item: MediaItem): Boolean {
        // Checa expiração da mídia (expires)
        val mediaExpired = scheduleValidator.isDateExpired(item.expires)
        
        // Checa expiração da playlist (playlistExpires)
        val playlistExpired = scheduleValidator.isDateExpired(item.playlistExpires)
        
        // Se qualquer um dos dois estiver expirado, consideramos expirado
        if (mediaExpired || playlistExpired) return true
        
        return false
    }

    suspend fun loadPlaylist(): PlaylistResult = withContext(Dispatchers.IO) {
        val cache = dao.getManifest()
        if (cache == null) {
            return@withContext PlaylistResult(emptyList(), false, false)
        }

        try {
            // Cache parsed manifest: only re-parse when JSON changes
            val isNewManifest: Boolean
            val manifest = if (cache.json == cachedManifestJson && cachedManifestResponse != null) {
                isNewManifest = false
                cachedManifestResponse!!
            } else {
                // This is also true on the first call and after a failed parse, because the cached
                // fields stay unchanged until a parse succeeds.
                isNewManifest = true
                val parsed = Gson().fromJson(cache.json, ManifestResponse::class.java)
                cachedManifestJson = cache.json
                cachedManifestResponse = parsed
                parsed
            }
            val allItems = manifest.medias ?: emptyList()
            var items = allItems.filter { scheduleValidator.isContentScheduled(it) }

            // Diagnóstico de grade: só loga a análise completa quando o MANIFEST é novo
            if (isNewManifest) {
                Log.i(TAG, "grade: manifest novo com ${allItems.size} itens")
                allItems.forEach { m ->
                    val on = scheduleValidator.isContentScheduled(m)
                    Log.i(TAG, "grade item=${m.id} semana=${m.semana} plSemana=${m.playlistSemana} " +
                        "plHora=${m.playlistTimeStart}-${m.playlistTimeEnd} plData=${m.playlistStart}-${m.playlistExpires} " +
                        "=> ${if (on) "TOCA" else "FILTRADO"}")
                }
            }
            // Alerta: manifest veio com mídia mas a grade resultou em ZERO —
            // tipicamente janela de horário (playlistTimeStart/End) ou relógio/fuso divergente.
            // Throttled a 1x/10min.
            if (allItems.isNotEmpty() && items.isEmpty()) {
                Log.w(TAG, "⚠️ ${allItems.size} mídias no manifest mas NENHUMA na grade agora (janela de horário ou fuso/relógio)")
                val now = System.currentTimeMillis()
                // The counter starts at 0, so the first alert goes out at once. The local warning
                // above is logged on every call.
                if (now - lastEmptyGradeWarnAt >= emptyGradeWarnIntervalMs) {
                    lastEmptyGradeWarnAt = now
                    RemoteLogger.log(
                        "warning", "playback",
                        "Nenhuma midia na grade (${allItems.size} no manifest) - janela de horario ou fuso/relogio do aparelho"
                    )
                }
            }

            // Check if any items are priority
            val isPriorityMode = items.any { it.priority == 1 }

            // If there is any priority content, only play priority items
            if (isPriorityMode) {
                // Priority is judged only among items already in the schedule, so a priority item
                // outside its window does not hide normal items.
                items = items.filter { it.priority == 1 }
            }

            // Sort by position, then by playlist id
            items = items.sortedWith(compareBy({ it.position }, { it.playlistId }))

            Log.d(TAG, "Playlist loaded: ${items.size} items (priority=$isPriorityMode)")
            PlaylistResult(items, isPriorityMode, true)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing manifest", e)
            // hasManifest stays true here, unlike the missing-row case, so an unreadable manifest
            // is not reported as absent.
            PlaylistResult(emptyList(), false, true)
        }
    }

    data class PlaylistResult(
        val items: List<MediaItem>,
        val isPriorityMode: Boolean,
        val hasManifest: Boolean
    )
}
