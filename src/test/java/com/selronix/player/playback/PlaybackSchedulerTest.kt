/*
 * Drives PlaybackScheduler end to end under Robolectric. A manifest and downloaded media rows go
 * into an in-memory database, and the scheduler plays them through a MediaRenderer bound to the
 * views of the real player layout. The tests then check what is visible, what the reporter says is
 * current, and which views are stored. Item durations elapse on the paused main looper clock
 * through idleFor, while settle polls for results that background work posts back. Layout items
 * are played by LayoutPlayerView with one AreaPlayerView per area, covering placement, per-area
 * WebViews, blank page recovery and video playlists.
 */
package com.selronix.player.playback

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.room.Room
import app.layout.parser.LayoutParser
import app.state.AppStateMachine
import app.state.PlayerState
import com.google.gson.Gson
import com.selronix.player.R
import com.selronix.player.layout.playback.AreaPlayerView
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.monitoring.PlaybackReporter
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.ManifestCache
import com.selronix.player.persistence.MediaCache
import com.selronix.player.util.WebAppInterface
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Instrumentado, o relógio de parede do LayoutPlayerView segue o relógio do looper
@Config(instrumentedPackages = ["com.selronix.player.layout.playback"])
class PlaybackSchedulerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Query and transaction executors run inline, so DAO work finishes on the calling thread
     * instead of on a Room pool.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()
    private val dao = db.appDao()
    /**
     * The real player layout is inflated, so the renderer and the assertions share the same view
     * instances.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .apply { setContentView(R.layout.activity_player) }
    private val imageView: ImageView = activity.findViewById(R.id.imageView)
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val layoutView: LayoutPlayerView = activity.findViewById(R.id.layoutPlayerView)
    private val renderer = MediaRenderer(activity, activity.findViewById<FrameLayout>(R.id.videoContainer), imageView, webView, layoutView)
    private val reporter = PlaybackReporter()
    private val scope = MainScope()
    /**
     * tearDown stops the scheduler before cancelling its scope and closing the database it reads
     * from.
     */
    private val scheduler = PlaybackScheduler(renderer, dao, PlaybackWatchdog(), reporter, scope)

    @After
    fun tearDown() {
        scheduler.stop()
        scope.cancel()
        db.close()
    }

    /**
     * Advances the main looper clock by ms and runs each task that falls due, so durations pass
     * without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Deixa o IO (PlaylistManager, Coil) terminar e roda o que ele postou na main thread. */
    private fun settle(what: String, done: () -> Boolean) {
        // Makes up to 1000 rounds with a 5 ms sleep each, about five seconds of sleeping, and
        // drains the main looper every round. It fails with the given label if done never holds.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timeout: $what")
    }

    private fun current() = reporter.getCurrentMediaInfo()?.id

    private fun views() = runBlocking { dao.getUnsyncedViews(100) }

    /**
     * Entries in playlist p1, ordered by position. Duration is in seconds: a 5 here becomes a 5000
     * ms view below.
     */
    private fun media(id: String, position: Double, duration: Int, extra: Map<String, Any> = emptyMap()) =
        mapOf("id" to id, "playlist_id" to "p1", "station_id" to "s", "url" to "https://cdn.test/$id",
            "position" to position, "duration" to duration) + extra

    /**
     * The scheduler reads this manifest back from the database; has_changes is set in the JSON.
     */
    private fun manifest(vararg medias: Map<String, Any>) = runBlocking {
        dao.saveManifest(ManifestCache(json = Gson().toJson(mapOf("manifest_version" to "1", "has_changes" to true,
            "medias" to medias)), version = "1", timestamp = 0))
    }

    /**
     * Records a completed cache row whose expected and downloaded sizes both equal the file
     * length. Manifest items without such a row are skipped, as the first test shows.
     */
    private fun file(id: String, name: String, bytes: ByteArray) = runBlocking {
        val f = File(tmp.root, name).apply { writeBytes(bytes) }
        dao.saveMedia(MediaCache(id, name, f.absolutePath, f.length(), f.length(), "completed", 0))
    }

    /** Um item de layout (module 101) baixado, com [areas] num layout 1920x1080 de [duration] s. */
    private fun layoutItem(duration: Int, vararg areas: Map<String, Any>) = layout(duration, *areas).also { layout ->
        manifest(media("L1", 1.0, duration, mapOf("module_id" to 101)))
        // The layout JSON is stored as the downloaded file of media L1, which the manifest marks
        // with module_id 101.
        file("L1", "L1_layout.json", Gson().toJson(mapOf("layouts" to listOf(layout))).toByteArray())
    }

    private fun layout(duration: Int, vararg areas: Map<String, Any>) =
        mapOf("layout_id" to "L1", "name" to "Vitrine", "version" to "1", "priority" to 0, "active" to true,
            "screen_config" to mapOf("resolution" to "1920x1080", "orientation" to "landscape", "formato" to "H"),
            "sync_rules" to mapOf("master_area" to "a1", "sync_start" to true, "loop_layout" to true, "total_duration" to duration),
            "areas" to areas.toList())

    /**
     * Each area is a 200 px square shifted along x, all at z_index 1.
     */
    private fun area(id: String, x: Int, vararg contents: Map<String, Any?>) = mapOf("area_id" to id, "name" to id, "z_index" to 1,
        "position" to mapOf("x" to x, "y" to 0, "width" to 200, "height" to 200), "contents" to contents.toList())

    /**
     * Each content lasts 4 s. The audio flag decides whether a video plays with sound, as the
     * volume checks show.
     */
    private fun content(type: String, id: String, path: String, audio: Boolean = false) =
        mapOf("type" to type, "media_id" to id, "url" to path, "duration" to 4, "audio" to audio)

    /**
     * Casts every child, so the layout view must contain only areas.
     */
    private fun areaViews() = (0 until layoutView.childCount).map { layoutView.getChildAt(it) as AreaPlayerView }

    /**
     * Fails unless the area holds exactly one WebView.
     */
    private fun webOf(area: AreaPlayerView) = (0 until area.childCount).map { area.getChildAt(it) }.filterIsInstance<WebView>().single()

    private val png = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)

    @Test
    fun `scheduler loops images and web pages with their durations, pause, reload and views`() {
        // Moves the shared state machine to Authenticated, so the assertions below can see the
        // scheduler move it to WaitingForContent and then Playing.
        AppStateMachine.transitionTo(PlayerState.Unconfigured)
        AppStateMachine.transitionTo(PlayerState.Authenticated)
        manifest(media("img1", 1.0, 5), media("page2", 2.0, 7), media("img3", 3.0, 3))

        scheduler.start()
        settle("nothing downloaded yet") { AppStateMachine.state.value == PlayerState.WaitingForContent }
        // None of the three manifest items has a completed cache row yet, so all three count as
        // skipped.
        assertEquals(3, reporter.getItemsSkippedCount())

        file("img1", "img1.png", png)
        file("page2", "page2.html", "<html><body>oi</body></html>".toByteArray())
        file("img3", "img3.png", png)
        // The files exist from here on. After 30 s of looper time, the first image is expected to
        // be playing.
        idleFor(30_000)
        settle("first image") { current() == "img1" && imageView.drawable != null }
        assertEquals(PlayerState.Playing, AppStateMachine.state.value)
        assertEquals(View.VISIBLE, imageView.visibility)

        // At 4.9 s the 5 s image is still current, and 200 ms more passes its end.
        idleFor(4_900)
        assertEquals("img1", current())
        idleFor(200)
        settle("web page") { current() == "page2" }
        assertEquals(View.VISIBLE, webView.visibility)
        // The page is loaded from the cached local file, not from the manifest URL.
        val page = shadowOf(webView).lastLoadedUrl
        assertTrue(page, page.endsWith("page2.html"))
        // A duração da página conta a partir do fim do carregamento
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        idleFor(7_000)
        settle("third item") { current() == "img3" && imageView.drawable != null }
        // O renderer da WebView escondida morre durante a imagem: a imagem ainda termina no seu tempo
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, null)

        // The pause starts during the 3 s image. Ten seconds later the image has ended but stays
        // shown.
        scheduler.togglePause()
        assertTrue(scheduler.isPaused)
        idleFor(10_000)
        // Terminou pausado: a view fica gravada, mas o próximo item só começa no resume
        assertEquals(listOf("img1", "page2", "img3"), views().map { it.mediaId })
        assertEquals(View.VISIBLE, imageView.visibility)
        // While paused past the end, the reporter has no current item.
        assertEquals(null, current())
        scheduler.togglePause()
        settle("loop back to the first item") { current() == "img1" }

        // Recarregar recomeça o item: a duração volta a contar do reload
        idleFor(3_000)
        // Worked case: 3 s played, then reload, then 4 s more. Without the reload that would be 7
        // s and past the end. The switch only comes after 5.2 s counted from the reload.
        assertTrue(runBlocking { scheduler.reloadCurrentItem() })
        idleFor(4_000)
        assertEquals("img1", current())
        idleFor(1_200)
        settle("web page again") { current() == "page2" }

        // Imagens e páginas duram o tempo do item (a página a partir do carregamento)
        views().map { it.durationMs }.zip(listOf(5_000L, 7_000L, 3_000L, 5_000L)).forEach { (played, planned) ->
            assertTrue("$played ~ $planned", played in planned..planned + 200)
        }
    }

    @Test
    fun `layout item plays its areas through LayoutPlayerView for the layout's duration`() {
        val banner = File(tmp.root, "banner.png").apply { writeBytes(png) }
        val site = File(tmp.root, "site.html").apply { writeText("<html><body>oi</body></html>") }
        // Area a1 gives a single content object and a2 a contents list, and both forms are played.
        layoutItem(8,
            mapOf("area_id" to "a1", "name" to "banner", "z_index" to 2,
                "position" to mapOf("x" to 0, "y" to 0, "width" to 960, "height" to 1080),
                "content" to mapOf("type" to "IMAGE", "url" to banner.absolutePath, "duration" to 4)),
            mapOf("area_id" to "a2", "name" to "site", "z_index" to 1,
                "position" to mapOf("x" to 960, "y" to 540, "width" to 960, "height" to 540),
                "contents" to listOf(mapOf("type" to "WEB", "url" to site.absolutePath, "duration" to 4))))

        scheduler.start()
        settle("layout on screen") { layoutView.childCount == 2 }
        assertEquals(View.VISIBLE, layoutView.visibility)
        val areas = (0 until 2).map { layoutView.getChildAt(it) as AreaPlayerView }
        // Areas are added lowest z_index first, so a2 (z 1) comes before a1 (z 2).
        assertEquals(listOf("a2", "a1"), areas.map { it.getArea()?.areaId })
        // Posições em pixels de design (1920x1080) escaladas para o container
        val parent = layoutView.parent as View
        val site0 = areas[0].layoutParams as FrameLayout.LayoutParams
        // Example: in a container 1280 px wide, x 960 becomes 960 * 1280 / 1920 = 640 px.
        assertEquals((960 * parent.width / 1920f).toInt(), site0.leftMargin)
        assertEquals((540 * parent.height / 1080f).toInt(), site0.topMargin)
        assertEquals((960 * parent.width / 1920f).toInt(), areas[1].layoutParams.width)
        val areaWeb = (0 until areas[0].childCount).map { areas[0].getChildAt(it) }.filterIsInstance<WebView>().single()
        assertTrue(shadowOf(areaWeb).lastLoadedUrl.endsWith("site.html"))

        // At 7.5 s into the 8 s layout no view is stored yet, and 0.8 s more passes
        // total_duration.
        idleFor(7_500)
        assertTrue(views().isEmpty())
        idleFor(800)
        settle("layout view stored") { views().size == 1 }
        assertEquals("L1", views().single().mediaId)
        // Único item da grade: o layout volta a tocar
        settle("layout again") { layoutView.childCount == 2 && current() == "L1" }

        // Pausado além do que falta, o layout segue em tela; no resume toca só o que faltava
        scheduler.togglePause()
        // The pause comes right after the layout restarts, so nearly all 8 s remain afterwards.
        // That is why 7.5 s after resume still stores nothing.
        idleFor(20_000)
        assertEquals(2, layoutView.childCount)
        assertEquals(1, views().size)
        scheduler.togglePause()
        idleFor(7_500)
        assertEquals(1, views().size)
        idleFor(800)
        settle("layout view after the pause") { views().size == 2 }
    }

    @Test
    fun `web areas keep their pages past eight at once, get no camera, and a page that stays blank escalates`() {
        val site = File(tmp.root, "site.html").apply { writeText("<html><body>oi</body></html>") }
        // There are nine areas, each showing one 4 s page, and the 120 s layout does not end
        // during the test.
        layoutItem(120, *Array(9) { area("a$it", it * 200, content("WEB", "w$it", site.absolutePath)) })
        scheduler.start()
        settle("nine web areas") { layoutView.childCount == 9 }
        // Nove áreas com página: nenhuma WebView em uso é despejada do pool
        val webs = areaViews().map { webOf(it) }
        // There are nine distinct WebView instances and none is destroyed, so each area keeps its
        // own page.
        assertEquals(9, webs.toSet().size)
        assertFalse(webs.any { shadowOf(it).wasDestroyCalled() })

        val area = areaViews().first()
        val web = webOf(area)
        var denied = false
        // grant throws, so this passes only if the area answers a camera and microphone request
        // with deny.
        shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("file:///site.html")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>?) = throw AssertionError("câmera/microfone concedidos")
            override fun deny() { denied = true }
        })
        assertTrue(denied)

        // Página em branco: 1ª vez recarrega, 2ª recria a WebView, 3ª escala (área irrecuperável)
        val unrecoverable = AreaPlayerView.getUnrecoverableCount()
        // Reports the page as finished, waits 4 s for the blank check's script, and then answers
        // it with a blank result.
        fun blankProbe(wv: WebView) {
            shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
            idleFor(4_000)
            shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue("\"blank:empty\"")
        }
        blankProbe(web)
        assertEquals(1, shadowOf(web).reloadInvocations)
        // Twenty seconds later the check runs on the reloaded page. A second blank answer makes
        // the area replace and destroy its WebView.
        idleFor(20_000)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"blank:empty\"")
        val recreated = webOf(area)
        assertTrue(recreated !== web && shadowOf(web).wasDestroyCalled())
        blankProbe(recreated)
        // The new WebView is not reloaded on its blank answer. Instead a static counter, compared
        // with its value at the start, rises by one.
        assertEquals(0, shadowOf(recreated).reloadInvocations)
        assertEquals(unrecoverable + 1, AreaPlayerView.getUnrecoverableCount())
    }

    @Test
    fun `video areas follow the videos that play, and a hot swap to mixed content stops the old playlist`() {
        val clip = ByteArray(2048)
        val v1 = File(tmp.root, "v1.mp4").apply { writeBytes(clip) }
        val v2 = File(tmp.root, "v2.mp4").apply { writeBytes(clip) }
        val banner = File(tmp.root, "banner.png").apply { writeBytes(png) }
        // O primeiro vídeo falta no disco e fica fora da playlist
        val videos = area("a1", 0, content("VIDEO", "v0", File(tmp.root, "v0.mp4").absolutePath, audio = true),
            content("VIDEO", "v1", v1.absolutePath), content("VIDEO", "v2", v2.absolutePath, audio = true))
        layoutItem(60, videos)
        scheduler.start()
        settle("video area") { layoutView.childCount == 1 }
        val area = areaViews().single()
        val player = (area.getChildAt(0) as PlayerView).player!!
        // Only v1 and v2 enter the playlist. v1 plays muted because its audio flag is false, and
        // v2 plays at full volume.
        assertEquals(2, player.mediaItemCount)
        assertEquals("v1", area.getCurrentVideoMediaId())
        assertEquals(0f, player.volume)
        // Moving the player to its next item makes the area report v2 and raise the volume, so the
        // area follows the player's current item.
        player.seekToNextMediaItem()
        idleFor(200)
        assertEquals("v2", area.getCurrentVideoMediaId())
        assertEquals(1f, player.volume)

        // A área passa a ter imagem e vídeo: a playlist antiga para e não troca mais o conteúdo
        val mixed = area("a1", 0, content("IMAGE", "i1", banner.absolutePath), content("VIDEO", "v1", v1.absolutePath))
        // The same layout id is parsed again, with the area now mixing an image and a video.
        // updateLayoutInPlace returns true when it applies the swap to the running layout.
        val swapped = LayoutParser.parse(Gson().toJson(layout(60, mixed)), "L1", 1).single()
        assertTrue(renderer.updateLayoutInPlace(swapped))
        idleFor(200)
        assertNull(area.getCurrentVideoMediaId())
        // The old player is left idle, and seeking it no longer changes the video the area
        // reports.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        player.seekToNextMediaItem()
        idleFor(200)
        assertNull(area.getCurrentVideoMediaId())
    }

    @Test
    fun `speech a page asks for before the engine is ready is spoken, and the warm-up does not cut it off`() {
        // The bridge registered as AndroidTTS on the main WebView.
        val speech = shadowOf(webView).getJavascriptInterface("AndroidTTS") as WebAppInterface
        // The request is made before unlock and before the engine reports SUCCESS, and the test
        // expects it to be spoken afterwards.
        speech.speak("Senha 42")
        speech.unlock()
        speech.onInit(TextToSpeech.SUCCESS)
        idleFor(1_000)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The single-space utterance comes after the requested text, and the last call used
        // QUEUE_ADD rather than flushing what was queued.
        assertEquals(listOf("Senha 42", " "), engine.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_ADD, engine.queueMode)
    }
}
