package com.selronix.player.playback

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.room.Room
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
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Instrumentado, o relógio de parede do LayoutPlayerView segue o relógio do looper
@Config(instrumentedPackages = ["com.selronix.player.layout.playback"])
class PlaybackSchedulerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()
    private val dao = db.appDao()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .apply { setContentView(R.layout.activity_player) }
    private val imageView: ImageView = activity.findViewById(R.id.imageView)
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val layoutView: LayoutPlayerView = activity.findViewById(R.id.layoutPlayerView)
    private val renderer = MediaRenderer(activity, activity.findViewById<FrameLayout>(R.id.videoContainer), imageView, webView, layoutView)
    private val reporter = PlaybackReporter()
    private val scope = MainScope()
    private val scheduler = PlaybackScheduler(renderer, dao, PlaybackWatchdog(), reporter, scope)

    @After
    fun tearDown() {
        scheduler.stop()
        scope.cancel()
        db.close()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Deixa o IO (PlaylistManager, Coil) terminar e roda o que ele postou na main thread. */
    private fun settle(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timeout: $what")
    }

    private fun current() = reporter.getCurrentMediaInfo()?.id

    private fun views() = runBlocking { dao.getUnsyncedViews(100) }

    private fun media(id: String, position: Double, duration: Int, extra: Map<String, Any> = emptyMap()) =
        mapOf("id" to id, "playlist_id" to "p1", "station_id" to "s", "url" to "https://cdn.test/$id",
            "position" to position, "duration" to duration) + extra

    private fun manifest(vararg medias: Map<String, Any>) = runBlocking {
        dao.saveManifest(ManifestCache(json = Gson().toJson(mapOf("manifest_version" to "1", "has_changes" to true,
            "medias" to medias)), version = "1", timestamp = 0))
    }

    private fun file(id: String, name: String, bytes: ByteArray) = runBlocking {
        val f = File(tmp.root, name).apply { writeBytes(bytes) }
        dao.saveMedia(MediaCache(id, name, f.absolutePath, f.length(), f.length(), "completed", 0))
    }

    private val png = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)

    @Test
    fun `scheduler loops images and web pages with their durations, pause, reload and views`() {
        AppStateMachine.transitionTo(PlayerState.Unconfigured)
        AppStateMachine.transitionTo(PlayerState.Authenticated)
        manifest(media("img1", 1.0, 5), media("page2", 2.0, 7), media("img3", 3.0, 3))

        scheduler.start()
        settle("nothing downloaded yet") { AppStateMachine.state.value == PlayerState.WaitingForContent }
        assertEquals(3, reporter.getItemsSkippedCount())

        file("img1", "img1.png", png)
        file("page2", "page2.html", "<html><body>oi</body></html>".toByteArray())
        file("img3", "img3.png", png)
        idleFor(30_000)
        settle("first image") { current() == "img1" && imageView.drawable != null }
        assertEquals(PlayerState.Playing, AppStateMachine.state.value)
        assertEquals(View.VISIBLE, imageView.visibility)

        idleFor(4_900)
        assertEquals("img1", current())
        idleFor(200)
        settle("web page") { current() == "page2" }
        assertEquals(View.VISIBLE, webView.visibility)
        val page = shadowOf(webView).lastLoadedUrl
        assertTrue(page, page.endsWith("page2.html"))
        // A duração da página conta a partir do fim do carregamento
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        idleFor(7_000)
        settle("third item") { current() == "img3" && imageView.drawable != null }

        scheduler.togglePause()
        assertTrue(scheduler.isPaused)
        idleFor(10_000)
        // Terminou pausado: a view fica gravada, mas o próximo item só começa no resume
        assertEquals(listOf("img1", "page2", "img3"), views().map { it.mediaId })
        assertEquals(View.VISIBLE, imageView.visibility)
        assertEquals(null, current())
        scheduler.togglePause()
        settle("loop back to the first item") { current() == "img1" }

        // Recarregar recomeça o item: a duração volta a contar do reload
        idleFor(3_000)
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
        val layout = mapOf("layout_id" to "L1", "name" to "Vitrine", "version" to "1", "priority" to 0, "active" to true,
            "screen_config" to mapOf("resolution" to "1920x1080", "orientation" to "landscape", "formato" to "H"),
            "sync_rules" to mapOf("master_area" to "a1", "sync_start" to true, "loop_layout" to true, "total_duration" to 8),
            "areas" to listOf(
                mapOf("area_id" to "a1", "name" to "banner", "z_index" to 2,
                    "position" to mapOf("x" to 0, "y" to 0, "width" to 960, "height" to 1080),
                    "content" to mapOf("type" to "IMAGE", "url" to banner.absolutePath, "duration" to 4)),
                mapOf("area_id" to "a2", "name" to "site", "z_index" to 1,
                    "position" to mapOf("x" to 960, "y" to 540, "width" to 960, "height" to 540),
                    "contents" to listOf(mapOf("type" to "WEB", "url" to site.absolutePath, "duration" to 4)))))
        manifest(media("L1", 1.0, 8, mapOf("module_id" to 101)))
        file("L1", "L1_layout.json", Gson().toJson(mapOf("layouts" to listOf(layout))).toByteArray())

        scheduler.start()
        settle("layout on screen") { layoutView.childCount == 2 }
        assertEquals(View.VISIBLE, layoutView.visibility)
        val areas = (0 until 2).map { layoutView.getChildAt(it) as AreaPlayerView }
        assertEquals(listOf("a2", "a1"), areas.map { it.getArea()?.areaId })
        // Posições em pixels de design (1920x1080) escaladas para o container
        val parent = layoutView.parent as View
        val site0 = areas[0].layoutParams as FrameLayout.LayoutParams
        assertEquals((960 * parent.width / 1920f).toInt(), site0.leftMargin)
        assertEquals((540 * parent.height / 1080f).toInt(), site0.topMargin)
        assertEquals((960 * parent.width / 1920f).toInt(), areas[1].layoutParams.width)
        val areaWeb = (0 until areas[0].childCount).map { areas[0].getChildAt(it) }.filterIsInstance<WebView>().single()
        assertTrue(shadowOf(areaWeb).lastLoadedUrl.endsWith("site.html"))

        idleFor(7_500)
        assertTrue(views().isEmpty())
        idleFor(800)
        settle("layout view stored") { views().size == 1 }
        assertEquals("L1", views().single().mediaId)
        // Único item da grade: o layout volta a tocar
        settle("layout again") { layoutView.childCount == 2 && current() == "L1" }
    }
}
