/*
 * Tracks one playback session: the item now playing, a capped history of completed and skipped
 * items, a capped list of errors and recoveries, and session counters, all reported as org.json
 * objects. Callers begin with startSession, call onMediaStarted for each item and updatePosition
 * while it plays, and end it with recordPlaybackCompleted or recordSkipped. recordError and
 * recordRecovery feed the same error list. getPlaybackStatus merges current media, playlist info,
 * session stats, the latest history and errors, and getHealthStatus into one snapshot. Each list
 * is locked on itself when written, and readers copy it under that lock before building JSON.
 */
package com.selronix.player.monitoring

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relatório de reprodução
 * 
 * Rastreia o estado de reprodução de mídia bem como mantém um histórico
 * de itens reproduzidos, erros ocorridos e recuperações automáticas.
 */
class PlaybackReporter {
    
    companion object {
        private const val TAG = "PlaybackReporter"
        /**
         * Caps playbackHistory; once a 101st item is added, addToHistory drops the oldest entry so
         * the list stays at 100.
         */
        const val MAX_HISTORY_ITEMS = 100
        /**
         * Caps recentErrors, which holds both errors and recovery notes, so recoveries use up the
         * same 20 slots.
         */
        const val MAX_RECENT_ERRORS = 20
        /**
         * Number of newest history entries included in getPlaybackStatus; fewer are sent if the
         * history is shorter.
         */
        const val RECENT_HISTORY_COUNT = 5
        /**
         * Also the health threshold: more than 5 entries in recentErrors makes getHealthStatus
         * report critical.
         */
        const val RECENT_ERRORS_COUNT = 5
        
        // Health status codes
        const val HEALTH_HEALTHY = "healthy"
        const val HEALTH_WARNING = "warning"
        const val HEALTH_CRITICAL = "critical"
        /**
         * Reported only when nothing has been played or skipped and the error list is empty.
         */
        const val HEALTH_UNKNOWN = "unknown"
    }
    
    /**
     * Representa um item no histórico de reprodução
     */
    data class PlaybackHistoryItem(
        val index: Int,
        val mediaId: String,
        val mediaName: String,
        val mediaType: String,
        val status: String,           // "completed", "skipped"
        val skipReason: String? = null,  // Motivo do skip
        val durationMs: Long,         // Duração real de reprodução
        val timestamp: Long           // Quando foi registrado
    )
    
    /**
     * Informação sobre a mídia atual
     */
    data class CurrentMediaState(
        val id: String,
        val name: String,
        val type: String,
        var positionMs: Long = 0,
        var durationMs: Long = 0,
        var isBuffering: Boolean = false,
        val source: String = "local",
        val startedAt: Long = System.currentTimeMillis()
    )
    
    /**
     * Representa um erro de reprodução
     */
    data class PlaybackError(
        val mediaId: String,
        val mediaName: String,
        val message: String,
        val isFatal: Boolean,
        val timestamp: Long
    )
    
    // Estado atual
    private var currentMedia: CurrentMediaState? = null
    
    // Histórico de reprodução
    private val playbackHistory = mutableListOf<PlaybackHistoryItem>()
    
    // Erros recentes
    private val recentErrors = mutableListOf<PlaybackError>()
    
    // Contadores de sessão
    private var itemsPlayed = 0
    /**
     * Counters feed the success rate in getHealthStatus, so they must be updated together with the
     * history.
     */
    private var itemsSkipped = 0
    /**
     * Stays 0 until startSession runs, so the session duration_ms before that is measured from the
     * epoch.
     */
    private var sessionStartTime = 0L
    /**
     * Sums only the durations passed to recordPlaybackCompleted; skipped items add nothing.
     */
    private var totalPlaybackTimeMs = 0L
    // Índice corrido do histórico (a lista é limitada a MAX_HISTORY_ITEMS)
    private var historyCounter = 0
    
    // Informações de playlist
    private var currentPlaylistId: String? = null
    /**
     * Set only by updatePlaylistInfo and not cleared by startSession, so playlist info carries
     * over into a new session.
     */
    private var currentPlaylistSize = 0
    private var currentPlaylistIndex = 0
    
    /**
     * Inicia uma nova sessão resetando todos os contadores
     */
    fun startSession() {
        // Resets counters, lists and current media, but leaves playlist fields as they are.
        Log.i(TAG, "Starting new playback session")
        sessionStartTime = System.currentTimeMillis()
        
        // Each list is cleared under its own lock so a concurrent snapshot never sees a
        // half-cleared list.
        synchronized(playbackHistory) {
            playbackHistory.clear()
        }
        synchronized(recentErrors) {
            recentErrors.clear()
        }
        
        itemsPlayed = 0
        itemsSkipped = 0
        totalPlaybackTimeMs = 0
        // History indices restart at 0 for the new session.
        historyCounter = 0
        currentMedia = null
    }
    
    /**
     * Registra o início de uma reprodução de mídia
     */
    fun onMediaStarted(
        mediaId: String,
        mediaName: String,
        mediaType: String,
        durationMs: Long,
        source: String = "local"
    ) {
        Log.d(TAG, "Media started: $mediaId ($mediaName)")
        
        // Replaces any earlier current item without writing it to history; position starts at 0
        // and buffering at false.
        currentMedia = CurrentMediaState(
            id = mediaId,
            name = mediaName,
            type = mediaType,
            durationMs = durationMs,
            source = source,
            startedAt = System.currentTimeMillis()
        )
    }
    
    /**
     * Registra a conclusão de uma reprodução de mídia
     */
    fun recordPlaybackCompleted(
        mediaId: String,
        mediaName: String,
        mediaType: String,
        durationMs: Long
    ) {
        // The counter and total are updated even if mediaId differs from the current item; no
        // match is checked.
        itemsPlayed++
        totalPlaybackTimeMs += durationMs
        
        // The index comes from historyCounter before it is incremented and keeps growing after
        // trimming, e.g. after 150 records the list holds indices 50 to 149.
        val historyItem = PlaybackHistoryItem(
            index = historyCounter++,
            mediaId = mediaId,
            mediaName = mediaName,
            mediaType = mediaType,
            status = "completed",
            durationMs = durationMs,
            timestamp = System.currentTimeMillis()
        )
        
        addToHistory(historyItem)
        
        Log.d(TAG, "Playback completed: $mediaId (${durationMs}ms)")
        // Clearing the current item makes isPlaying false and drops current_media from the status
        // JSON.
        currentMedia = null
    }
    
    /**
     * Registra um erro de reprodução
     */
    fun recordError(mediaId: String, mediaName: String, message: String, isFatal: Boolean) {
        val error = PlaybackError(
            mediaId = mediaId,
            mediaName = mediaName,
            message = message,
            isFatal = isFatal,
            timestamp = System.currentTimeMillis()
        )
        
        // Adding and trimming happen inside one lock, so readers never see more than
        // MAX_RECENT_ERRORS entries.
        synchronized(recentErrors) {
            recentErrors.add(error)
            
            // Limita o tamanho da lista
            while (recentErrors.size > MAX_RECENT_ERRORS) {
                recentErrors.removeAt(0)
            }
        }
        
        Log.w(TAG, "Playback error: $mediaId - $message (fatal: $isFatal)")
    }
    
    /**
     * Registra uma recuperação automática após erro
     */
    fun recordRecovery(mediaId: String, mediaName: String, recoveryType: String) {
        Log.i(TAG, "Recovery successful: $mediaId - type: $recoveryType")
        
        // Adiciona ao histórico de erros como contexto
        val recoveryError = PlaybackError(
            mediaId = mediaId,
            mediaName = mediaName,
            message = "Auto-recovery: $recoveryType",
            isFatal = false,
            timestamp = System.currentTimeMillis()
        )
        
        // Recoveries go into the error list, so they count toward the error thresholds and keep
        // the health status out of healthy.
        synchronized(recentErrors) {
            recentErrors.add(recoveryError)
            
            while (recentErrors.size > MAX_RECENT_ERRORS) {
                recentErrors.removeAt(0)
            }
        }
    }
    
    /**
     * Registra quando um item foi pulado
     */
    fun recordSkipped(
        mediaId: String,
        mediaName: String,
        mediaType: String,
        reason: String
    ) {
        // A skip leaves currentMedia untouched and records a duration of 0, so only the skip
        // counter and history change.
        itemsSkipped++
        
        val historyItem = PlaybackHistoryItem(
            index = historyCounter++,
            mediaId = mediaId,
            mediaName = mediaName,
            mediaType = mediaType,
            status = "skipped",
            skipReason = reason,
            durationMs = 0,
            timestamp = System.currentTimeMillis()
        )
        
        addToHistory(historyItem)
        
        Log.d(TAG, "Playback skipped: $mediaId (reason: $reason)")
    }
    
    /**
     * Atualiza a posição de reprodução atual
     */
    fun updatePosition(positionMs: Long, isBuffering: Boolean = false) {
        // Does nothing when no item is current, so updates that arrive after completion are
        // ignored.
        currentMedia?.let { media ->
            media.positionMs = positionMs
            media.isBuffering = isBuffering
        }
    }
    
    /**
     * Atualiza informações sobre a playlist
     */
    fun updatePlaylistInfo(playlistId: String?, size: Int, currentIndex: Int) {
        currentPlaylistId = playlistId
        currentPlaylistSize = size
        currentPlaylistIndex = currentIndex
    }
    
    /**
     * Obtém o status atual de reprodução
     */
    fun getPlaybackStatus(): JSONObject {
        val json = JSONObject()
        
        // Informações da mídia atual
        json.put("is_playing", currentMedia != null)
        
        // The current_media key is present only while an item is current; is_playing above shows
        // the same thing.
        currentMedia?.let { media ->
            val mediaInfo = JSONObject()
            mediaInfo.put("id", media.id)
            mediaInfo.put("name", media.name)
            mediaInfo.put("type", media.type)
            mediaInfo.put("position_ms", media.positionMs)
            mediaInfo.put("duration_ms", media.durationMs)
            mediaInfo.put("is_buffering", media.isBuffering)
            mediaInfo.put("source", media.source)
            mediaInfo.put("started_at", media.startedAt)
            json.put("current_media", mediaInfo)
        }
        
        // Informações da playlist
        val playlistInfo = JSONObject()
        // A null playlist id is sent as an empty string, never as JSON null.
        playlistInfo.put("id", currentPlaylistId ?: "")
        playlistInfo.put("total_items", currentPlaylistSize)
        playlistInfo.put("current_index", currentPlaylistIndex)
        json.put("playlist", playlistInfo)
        
        // Estatísticas da sessão
        val sessionStats = JSONObject()
        sessionStats.put("started_at", sessionStartTime)
        // Measured at the moment of the call, so each status request gives a new session duration.
        sessionStats.put("duration_ms", System.currentTimeMillis() - sessionStartTime)
        sessionStats.put("items_played", itemsPlayed)
        sessionStats.put("items_skipped", itemsSkipped)
        sessionStats.put("total_playback_time_ms", totalPlaybackTimeMs)
        json.put("session", sessionStats)
        
        // Últimos itens do histórico
        val recentHistoryList = synchronized(playbackHistory) {
            // Both lists are copied under their locks, so the JSON below is built without holding
            // either lock.
            playbackHistory.toList()  // Snapshot
        }
        val recentErrorsList = synchronized(recentErrors) {
            recentErrors.toList()  // Snapshot
        }
        
        // takeLast returns the whole list when it holds fewer than RECENT_HISTORY_COUNT items.
        val lastHistory = recentHistoryList.takeLast(RECENT_HISTORY_COUNT)
        val recentHistoryArray = JSONArray()
        for (item in lastHistory) {
            recentHistoryArray.put(historyItemToJson(item))
        }
        json.put("recent_history", recentHistoryArray)
        
        // Últimos erros
        val lastErrors = recentErrorsList.takeLast(RECENT_ERRORS_COUNT)
        val errorsArray = JSONArray()
        for (error in lastErrors) {
            errorsArray.put(errorToJson(error))
        }
        json.put("recent_errors", errorsArray)
        
        // Status de saúde
        json.put("health", getHealthStatus())
        
        return json
    }
    
    /**
     * Obtém informações sobre a mídia atual
     */
    fun getCurrentMediaInfo(): MediaInfo? {
        // Returns null when nothing is current; otherwise it merges the current item with the
        // stored playlist position and size.
        return currentMedia?.let {
            MediaInfo(
                id = it.id,
                name = it.name,
                type = it.type,
                playlistIndex = currentPlaylistIndex,
                playlistSize = currentPlaylistSize,
                positionMs = it.positionMs,
                durationMs = it.durationMs,
                isBuffering = it.isBuffering,
                source = it.source,
                startedAt = it.startedAt
            )
        }
    }
    
    /**
     * Obtém o status de saúde
     */
    fun getHealthStatus(): JSONObject {
        val json = JSONObject()
        
        val totalItems = itemsPlayed + itemsSkipped
        // Integer division truncates: 2 played and 1 skipped gives 200 / 3 = 66.
        val successRate = if (totalItems > 0) {
            (itemsPlayed * 100) / totalItems
        } else {
            100  // 100% se não houver itens
        }
        
        // Cases are checked in order. With 6 errors, or 4 skipped out of 7 (57%), the result is
        // critical. With no errors and 4 of 5 played (80%), it is healthy. With no items at all
        // (rate 100), it is unknown. With 3 of 4 played (75%), or with any error at all, it is
        // warning.
        val healthStatus = when {
            recentErrors.size > RECENT_ERRORS_COUNT || successRate < 50 -> HEALTH_CRITICAL
            recentErrors.isEmpty() && successRate >= 80 ->
                if (totalItems == 0) HEALTH_UNKNOWN else HEALTH_HEALTHY
            else -> HEALTH_WARNING
        }
        
        json.put("status", healthStatus)
        json.put("success_rate", successRate)
        // At most MAX_RECENT_ERRORS, because older entries are trimmed, and recovery notes are
        // included in the count.
        json.put("total_errors", recentErrors.size)
        
        // Problemas identificados
        val issues = mutableListOf<String>()
        // Issues are checked independently of the status above, so a warning result can list
        // several of them.
        if (itemsSkipped > 3) issues.add("Many skipped items")
        if (recentErrors.size > 3) issues.add("Multiple errors")
        if (successRate < 70) issues.add("Low success rate")
        
        json.put("issues", JSONArray(issues))
        
        return json
    }
    
    /**
     * Obtém o histórico de reprodução
     */
    fun getPlaybackHistory(): JSONObject {
        val json = JSONObject()
        
        // Returns the whole capped history, up to MAX_HISTORY_ITEMS entries, oldest first.
        val historySnapshot = synchronized(playbackHistory) {
            playbackHistory.toList()
        }
        
        json.put("total_items", historySnapshot.size)
        
        val sequence = JSONArray()
        for (item in historySnapshot) {
            sequence.put(historyItemToJson(item))
        }
        json.put("sequence", sequence)
        
        return json
    }
    
    /**
     * Obtém a quantidade de itens reproduzidos
     */
    fun getItemsPlayedCount(): Int = itemsPlayed
    
    /**
     * Obtém a quantidade de itens pulados
     */
    fun getItemsSkippedCount(): Int = itemsSkipped
    
    /**
     * Verifica se está reproduzindo atualmente
     */
    fun isPlaying(): Boolean = currentMedia != null
    
    /**
     * Converte um item de histórico em JSON
     */
    private fun historyItemToJson(item: PlaybackHistoryItem): JSONObject {
        val json = JSONObject()
        json.put("index", item.index)
        json.put("media_id", item.mediaId)
        json.put("media_name", item.mediaName)
        json.put("media_type", item.mediaType)
        json.put("status", item.status)
        // skip_reason appears only for skipped items; completed items leave the key out.
        item.skipReason?.let { json.put("skip_reason", it) }
        json.put("duration_ms", item.durationMs)
        json.put("timestamp", item.timestamp)
        return json
    }
    
    /**
     * Converte um erro em JSON
     */
    private fun errorToJson(error: PlaybackError): JSONObject {
        val json = JSONObject()
        json.put("media_id", error.mediaId)
        json.put("media_name", error.mediaName)
        json.put("message", error.message)
        json.put("is_fatal", error.isFatal)
        json.put("timestamp", error.timestamp)
        return json
    }
    
    /**
     * Adiciona um item ao histórico, limitando o tamanho
     */
    private fun addToHistory(item: PlaybackHistoryItem) {
        synchronized(playbackHistory) {
            playbackHistory.add(item)
            
            // Limita o tamanho do histórico
            while (playbackHistory.size > MAX_HISTORY_ITEMS) {
                // Removes from the front, so the oldest entries go first.
                playbackHistory.removeAt(0)
            }
        }
    }
}
