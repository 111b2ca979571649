/*
 * Plays the schedule in an endless loop. playNext walks the playlist and re-reads it from
 * PlaylistManager whenever a pass ends. show checks the item's cached file, picks a type and hands
 * the item to the renderer with a completion callback. Completion and error both go through
 * advance, which plays the next item, or waits for resume while paused. A generation counter is
 * raised on every show and on stop, so callbacks from items no longer on screen do nothing.
 */
package com.selronix.player.playback

import android.os.SystemClock
import android.util.Log
import app.layout.parser.LayoutParser
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.monitoring.PlaybackReporter
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.OfflineView
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Toca a grade em loop: cada item a partir do arquivo local concluído (media_cache), pelo
 * MediaRenderer conforme o tipo. Chamado na main thread (isPaused pode ser lido de qualquer uma).
 */
class PlaybackScheduler(
    private val renderer: MediaRenderer,
    private val dao: AppDao,
    private val watchdog: PlaybackWatchdog,
    private val reporter: PlaybackReporter,
    private val scope: CoroutineScope
) {

    companion object {
        private const val TAG = "PlaybackScheduler"
        /**
         * Items with this moduleId are parsed as layouts, whatever their file extension.
         */
        private const val LAYOUT_MODULE_ID = 101
        // Sem nada tocável, relê a grade após este intervalo
        private const val EMPTY_RETRY_MS = 30_000L
        /**
         * Lowercased extensions treated as video. A completed file with any other extension,
         * except html or htm, is shown as an image.
         */
        private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "3gp", "ts")
    }

    private val playlistManager = PlaylistManager(dao, ScheduleValidator())

    @Volatile
    var isPaused = false
        private set

    private var running = false
    private var job: Job? = null
    private var playlist: List<MediaItem> = emptyList()
    /**
     * -1 means before the first item, so the next increment lands on 0 and the end-of-pass check
     * reloads.
     */
    private var index = -1
    private var current: MediaItem? = null
    private var currentType = ""
    private var startedAt = 0L
    // Geração do item em tela: completions de itens anteriores são ignorados
    private var generation = 0L
    // O item terminou durante a pausa: avança só no resume
    private var advanceOnResume = false

    /**
     * Returns early while running, so a second start neither opens another reporter session nor
     * launches a second loop.
     */
    fun start() {
        if (running) return
        running = true
        isPaused = false
        // Recomeça do início da grade, relida
        playlist = emptyList()
        index = -1
        reporter.startSession()
        playNext()
    }

    fun stop() {
        running = false
        job?.cancel()
        // Makes any completion still queued from the item on screen return early.
        generation++
        current = null
        advanceOnResume = false
        renderer.clear()
    }

    fun pause() {
        if (isPaused) return
        isPaused = true
        renderer.pause()
        watchdog.pause()
    }

    fun resume() {
        if (!isPaused) return
        isPaused = false
        renderer.resume()
        watchdog.resume()
        // A completion that arrived while paused set this flag; the skipped advance happens now.
        if (advanceOnResume) {
            advanceOnResume = false
            playNext()
        }
    }

    fun togglePause() {
        if (isPaused) resume() else pause()
    }

    /** Toca de novo o item atual; false se não há item ou ele não pôde começar. */
    suspend fun reloadCurrentItem(): Boolean {
        val item = current ?: return false
        // show raises the generation, so a late callback from the previous run of this item is
        // ignored.
        job?.cancel()
        advanceOnResume = false
        return show(item)
    }

    private fun playNext() {
        job?.cancel()
        job = scope.launch {
            var skipped = 0
            while (running) {
                // When the last item is reached, the playlist is re-read and the index restarts.
                // The same happens on the first pass, when the playlist is empty.
                if (index + 1 >= playlist.size) {
                    // Início ou fim da volta: relê a grade (horários e manifest podem ter mudado)
                    playlist = playlistManager.loadPlaylist().items
                    index = -1
                }
                // skipped counts consecutive unplayable items. With an empty playlist this is
                // already true at 0 >= 0, and the loop waits 30 s.
                if (skipped >= playlist.size) {
                    Log.w(TAG, "Nada tocável agora (${playlist.size} itens na grade)")
                    AppStateMachine.transitionTo(PlayerState.WaitingForContent)
                    delay(EMPTY_RETRY_MS)
                    skipped = 0
                    // Makes index + 1 equal the size, so the next pass re-reads the playlist.
                    index = playlist.size - 1
                    continue
                }
                index++
                if (show(playlist[index])) return@launch
                skipped++
            }
        }
    }

    /** Entrega o item ao renderer; false quando ele foi pulado. */
    private suspend fun show(item: MediaItem): Boolean {
        // Captured by the callbacks below and compared in onItemCompleted and onItemError.
        val gen = ++generation
        val name = item.url.substringAfterLast('/')
        // A null duration means 10 s, so 10000 ms; a duration of 15 gives 15000 ms.
        val durationMs = (item.duration ?: 10) * 1000L
        val isYoutube = item.url.contains("youtube.com") || item.url.contains("youtu.be")
        val cache = if (isYoutube) null else dao.getMedia(item.id)
        // Only a row with status "completed" yields a file; pending or failed rows leave it null,
        // giving the "unknown" type.
        val file = cache?.takeIf { it.status == "completed" }?.let { File(it.filePath) }
        val type = when {
            isYoutube -> "youtube"
            item.moduleId == LAYOUT_MODULE_ID -> "layout"
            file == null -> "unknown"
            file.extension.lowercase() in setOf("html", "htm") -> "html"
            file.extension.lowercase() in VIDEO_EXTENSIONS -> "video"
            else -> "image"
        }
        // Also catches a completed row whose file has since disappeared from disk.
        if (!isYoutube && (file == null || !file.exists())) {
            reporter.recordSkipped(item.id, name, type, "not_downloaded")
            return false
        }
        val layout = if (type == "layout") {
            try {
                withContext(Dispatchers.IO) {
                    // Parsing runs on the IO dispatcher and keeps only the first layout. A parse
                    // exception and an empty list both end in the invalid_layout skip.
                    LayoutParser.parse(file!!.readText(), item.id, item.position.toInt()).firstOrNull()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Layout ilegível: ${item.id}", e)
                null
            } ?: run {
                reporter.recordSkipped(item.id, name, type, "invalid_layout")
                return false
            }
        } else null

        current = item
        currentType = type
        startedAt = SystemClock.elapsedRealtime()
        // A missing fileSize is passed as 0.
        watchdog.onMediaChanged(type, item.fileSize ?: 0L)
        reporter.onMediaStarted(item.id, name, type, durationMs)
        reporter.updatePlaylistInfo(item.playlistId, playlist.size, index)

        // The lambda captures gen, so the renderer can call it late without affecting a newer
        // item.
        val done = { onItemCompleted(gen) }
        when (type) {
            "youtube" -> renderer.showYouTube(item.url, durationMs, done)
            "layout" -> renderer.showLayout(layout!!, done)
            "html" -> renderer.showHtml(file!!, durationMs, done)
            "video" -> renderer.showVideo(file!!, item.mute == "1", done, { onItemError(gen, it) })
            else -> renderer.showImage(file!!, durationMs, done)
        }
        // Keeps an offline state as it is instead of replacing it with Playing.
        if (!AppStateMachine.isPlayingOrOffline()) {
            AppStateMachine.transitionTo(PlayerState.Playing)
        }
        return true
    }

    private fun onItemCompleted(gen: Long) {
        if (gen != generation || !running) return
        val item = current ?: return
        val playedMs = SystemClock.elapsedRealtime() - startedAt
        reporter.recordPlaybackCompleted(item.id, item.url.substringAfterLast('/'), currentType, playedMs)
        // Prova de exibição para o ViewsSyncManager
        val viewDateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // The insert runs in its own coroutine so the callback returns at once. If it fails, the
        // view is only logged and is lost.
        scope.launch {
            try {
                dao.insertView(OfflineView(mediaId = item.id, playlistId = item.playlistId, viewDateTime = viewDateTime, durationMs = playedMs))
            } catch (e: Exception) {
                Log.e(TAG, "Falha ao gravar view de ${item.id}", e)
            }
        }
        advance()
    }

    private fun onItemError(gen: Long, message: String) {
        if (gen != generation || !running) return
        val item = current ?: return
        // Errors come only from the video renderer. Unlike completion, no view record is written
        // before advancing.
        reporter.recordError(item.id, item.url.substringAfterLast('/'), message, false)
        advance()
    }

    private fun advance() {
        if (isPaused) advanceOnResume = true else playNext()
    }
}
