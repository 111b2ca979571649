/*
 * Exercises DownloadManager directly against the stub server with the app's Room database and
 * media folder. It covers manifests, single downloads, error handling, storage migration,
 * MediaStorage's lazily resolved folders and cleanup. setUp builds a new manager for each test and
 * waits for its Initialized log, so the manager's startup work on rows cannot race the test. await
 * polls a suspending condition every 50 ms for up to 30 s. Saved files are compared byte for byte
 * with what the server served.
 */
package com.selronix.player.download

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.device.MediaStorage
import app.device.PreferencesManager
import app.layout.parser.LayoutParser
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.stubs.StubServer
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    private val server = StubServer.shared
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getDatabase(app).appDao()
    /**
     * A getter, not a stored value, since one test nulls MediaStorage's cached folders and they
     * must be resolved again.
     */
    private val media get() = MediaStorage.getMediaDir(app)
    private lateinit var dm: DownloadManager

    @Before
    fun setUp() {
        server.reset()
        // O aparelho tem internet (o Robolectric começa sem a capability)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // 100_000 blocks total, free and available for the media folder's file system.
        ShadowStatFs.registerStats(media, 100_000, 100_000, 100_000) // e espaço livre
        // A new instance per test, unlike AppTestKit, which uses getInstance.
        dm = DownloadManager(app, DownloadStatusReporter(app))
        // init (reset de linhas presas, workers) termina antes do teste mexer nas linhas
        await { ShadowLog.getLogsForTag("DownloadManager").any { it.msg.startsWith("✅ Initialized") } }
    }

    /**
     * withTimeout throws after 30 s, so a condition that never holds fails the test instead of
     * hanging.
     */
    private fun await(cond: suspend () -> Boolean) = runBlocking { withTimeout(30_000) { while (!cond()) delay(50) } }

    /**
     * Lowercase hex, two digits per byte, the form compared after the "sha256:" prefix.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Most MediaItem fields are null; the sixth argument is 101 when layoutJson is given and 1
     * otherwise.
     */
    private fun item(id: String, url: String, checksum: String? = null, size: Long? = null, layoutJson: String? = null) = MediaItem(
        id, "p1", "s1", url, layoutJson, if (layoutJson != null) 101 else 1, 1.0, null, null, null, null, null, null, null,
        null, null, null, null, null, "2026-01-01 00:00:00", checksum, null, null, false, size, null
    )

    @Test
    fun `a manifest's media and layout end in storage as completed rows, with progress published`() = runBlocking {
        // Different byte patterns per file, so a file saved under the wrong name shows up in the
        // comparisons.
        val jpg = ByteArray(3000) { (it % 251).toByte() }
        val mp4 = ByteArray(20_000) { (it % 13).toByte() }
        val png = ByteArray(500) { 7 }
        val layoutJson = """{"layouts":[{"layout_id":"L1","areas":[{"area_id":"a1","contents":[
            {"type":"IMAGE","url":"${server.addFile("area.png", png)}"},
            {"type":"VIDEO","url":"${server.addFile("area.mp4", mp4)}"}]}]}]}"""
        // One plain image, one video with "sha256:" checksum and size, and one layout whose empty
        // URL means only its JSON and area files are fetched.
        val items = listOf(
            item("mf-img", server.addFile("mf-img.jpg", jpg)),
            item("mf-vid", server.addFile("mf-vid.mp4", mp4), "sha256:" + sha256(mp4), mp4.size.toLong()),
            item("mf-lay", "", layoutJson = layoutJson),
        )
        dm.processManifest(items)
        // All three rows completed and at least three completions published before the files are
        // read.
        await { items.all { dao.getMedia(it.id)?.status == "completed" } && dm.downloadProgress.value.totalCompleted >= 3 }

        assertArrayEquals(jpg, File(dao.getMedia("mf-img")!!.filePath).readBytes())
        // The video is stored under the last segment of its URL in the media folder.
        assertArrayEquals(mp4, File(media, "mf-vid.mp4").readBytes())
        // A layout is saved as <id>_layout.json, and its row's filePath names that file.
        val saved = File(media, "mf-lay_layout.json")
        assertEquals(saved.path, dao.getMedia("mf-lay")!!.filePath)
        val urls = LayoutParser.parse(saved.readText(), "mf-lay", 0).single().areas.single().contents.map { it.url!! }
        assertEquals(listOf(png.toList(), mp4.toList()), urls.map { File(it.removePrefix("file://")).readBytes().toList() })
        assertTrue(dm.downloadProgress.value.averageProgress > 0f)
        // Per-file progress is emptied once the downloads have ended.
        assertTrue(dm.activeFileProgress.value.isEmpty())
    }

    @Test
    fun `a layout's area file keeps its extension when its URL has a query or no dot in its last segment`() = runBlocking {
        val mp4 = ByteArray(20_000) { (it % 13).toByte() }
        val png = ByteArray(500) { 9 }
        val layoutJson = """{"layouts":[{"layout_id":"L3","areas":[{"area_id":"a1","contents":[
            {"type":"VIDEO","url":"${server.addFile("lq.mp4", mp4)}?v=2"},
            {"type":"IMAGE","url":"${server.addFile("lq", png)}"}]}]}]}"""
        dm.processManifest(listOf(item("lq-lay", "", layoutJson = layoutJson)))
        await { dao.getMedia("lq-lay")?.status == "completed" }
        val saved = File(dao.getMedia("lq-lay")!!.filePath).readText()
        val files = LayoutParser.parse(saved, "lq-lay", 0).single().areas.single().contents.map { File(it.url!!.removePrefix("file://")) }
        // The query is stripped so ".mp4" stays, and a name without a dot gets "dat".
        assertEquals(listOf("mp4", "dat"), files.map { it.extension })
        assertEquals(listOf(mp4.toList(), png.toList()), files.map { it.readBytes().toList() })
    }

    @Test
    fun `an interrupted download resumes from its tmp, a bad checksum or a missing file is rejected`() = runBlocking {
        val body = ByteArray(40_000) { (it % 97).toByte() }
        val prefix = ByteArray(10_000) { 1 } // not the server's bytes: a restart from zero would drop them
        // The tmp file already holds 10_000 bytes.
        File(media, "rs.mp4.tmp").writeBytes(prefix)
        dm.downloadItem(item("rs", server.addFile("rs.mp4", body), size = body.size.toLong()))
        // 10_000 bytes of 1s plus the server's bytes from offset 10_000 to 40_000 prove the
        // request resumed at the tmp's length.
        assertArrayEquals(prefix + body.copyOfRange(prefix.size, body.size), File(media, "rs.mp4").readBytes())
        assertEquals("completed", dao.getMedia("rs")?.status)

        val good = ByteArray(12_000) { 5 }
        // The server sends 6s but the checksum is of 5s, so the content must be rejected.
        val ck = item("ck", server.addFile("ck.jpg", ByteArray(12_000) { 6 }), checksum = sha256(good))
        dm.downloadItem(ck)
        assertEquals("error" to 1, dao.getMedia("ck")!!.let { it.status to it.retryCount })
        // A rejected file leaves neither the final nor the tmp file behind.
        assertFalse(File(media, "ck.jpg").exists() || File(media, "ck.jpg.tmp").exists())
        // The same name now serves the bytes the checksum expects.
        server.addFile("ck.jpg", good)
        dm.processManifest(listOf(ck)) // a próxima sincronização re-enfileira o item com erro
        await { dao.getMedia("ck")?.status == "completed" }
        assertArrayEquals(good, File(media, "ck.jpg").readBytes())

        dm.downloadItem(item("nf", "${server.url}/files/missing.mp4"))
        // A 404 skips retries: the row goes straight to failed_permanent with the count at 10.
        assertEquals("failed_permanent" to 10, dao.getMedia("nf")!!.let { it.status to it.retryCount })
    }

    @Test
    fun `network errors are told from others and count toward their own limit, and failures are reported with their attempts`() = runBlocking {
        server.addStation("D1", "tok-d", "st-d")
        // A token the server knows is stored before the failures are reported.
        PreferencesManager(app).setToken("tok-d")
        // retries scheduled here end on a 404 (failed_permanent)
        suspend fun outcome(id: String, e: Exception, retries: Int = 0, downloaded: Long = 0): Pair<String, Int> {
            dao.deleteMedia(id)
            if (retries > 0 || downloaded > 0) {
                dao.saveMedia(MediaCache(id, "$id.mp4", "", 0, 0, "error", 0, retryCount = retries, downloadedBytes = downloaded))
            }
            dm.handleDownloadError(item(id, "${server.url}/files/gone.mp4"), e)
            return dao.getMedia(id)!!.let { it.status to it.retryCount }
        }
        // A timeout counts as a network error: count 0 becomes 1, still retryable.
        assertEquals("error" to 1, outcome("ne1", SocketTimeoutException("timeout")))
        // Network errors become permanent at 40 attempts: 39 plus one.
        assertEquals("failed_permanent" to 40, outcome("ne2", ConnectException("failed to connect"), retries = 39))
        // progresso novo em erro de rede não gasta tentativa nem vira falha permanente
        assertEquals("error" to 39, outcome("ne3", Exception("unexpected end of stream"), retries = 39, downloaded = 1000))
        // Other errors count too: 4 becomes 5, still below their limit.
        assertEquals("error" to 5, outcome("de1", Exception("HTTP 500: Server Error"), retries = 4))
        // Other errors become permanent at 10: 9 plus one.
        assertEquals("failed_permanent" to 10, outcome("de2", Exception("Content validation failed"), retries = 9))
        // The reported attempts per media id equal the retry counts asserted above.
        val reports = server.awaitRecord(server.downloadStatus).getJSONArray("reports")
        val attempts = (0 until reports.length()).map { reports.getJSONObject(it) }.associate { it.getString("media_id") to it.getInt("attempts") }
        assertEquals(mapOf("ne1" to 1, "ne2" to 40, "ne3" to 39, "de1" to 5, "de2" to 10), attempts)
    }

    @Test
    fun `a storage migration moves a layout with its area files, and its saved JSON names the new root`() = runBlocking {
        val png = ByteArray(500) { 3 }
        val layoutJson = """{"layouts":[{"layout_id":"L2","areas":[{"area_id":"a1","contents":[
            {"type":"IMAGE","url":"${server.addFile("mg.png", png)}"}]}]}]}"""
        dm.processManifest(listOf(item("mg-lay", "", layoutJson = layoutJson)))
        await { dao.getMedia("mg-lay")?.status == "completed" }
        val newRoot = File(app.cacheDir, "nova_raiz")
        // Migration from the current root must report success.
        assertTrue(dm.migrateStorageBody(MediaStorage.getStorageRoot(app), newRoot))
        val saved = File(dao.getMedia("mg-lay")!!.filePath)
        // The row now points into playtv_media under the new root.
        assertEquals(File(newRoot, "playtv_media/mg-lay_layout.json"), saved)
        val url = LayoutParser.parse(saved.readText(), "mg-lay", 0).single().areas.single().contents.single().url!!
        // URLs inside the saved layout JSON are rewritten to the new root too.
        assertTrue(url.startsWith("file://" + newRoot.path))
        assertArrayEquals(png, File(url.removePrefix("file://")).readBytes())
    }

    @Test
    fun `a folder asked for while another thread resolves the storage is there`() {
        // 200 rounds to make an interleaving of the two threads likely.
        repeat(200) {
            // Nulls MediaStorage's cached static folders, so each round resolves them again.
            listOf("storageRoot", "mediaDir", "contentDir", "layoutsDir").forEach {
                MediaStorage::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
            }
            var dir: Result<File>? = null
            val reader = thread {
                // Spins until the label stops reading "nao resolvido", then asks for the content
                // folder while the main thread may still be resolving.
                while (MediaStorage.getStorageLabel() == "nao resolvido") {} // até a raiz ser publicada
                dir = runCatching { MediaStorage.getContentDir(app) }
            }
            val root = MediaStorage.getStorageRoot(app)
            reader.join()
            // Must be PlayTV_Content under the root, neither an exception nor another path.
            assertEquals(File(root, "PlayTV_Content"), dir!!.getOrThrow())
        }
    }

    @Test
    fun `files that left the manifest are removed, those with a future expiry kept`() = runBlocking {
        // A completed row with a one-byte file in the media folder.
        fun row(id: String) = MediaCache(id, "$id.jpg", File(media, "$id.jpg").apply { writeBytes(byteArrayOf(1)) }.path, 1, 1, "completed", 0)
        listOf("keep", "sched", "old").forEach { dao.saveMedia(row(it)) }
        // A layouts-folder file whose name starts with the id old.
        val layoutFile = File(MediaStorage.getLayoutsDir(app), "old_content_a1_0_x.png").apply { writeBytes(byteArrayOf(1)) }
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val now = System.currentTimeMillis()
        // keep is in the manifest; sched expires a day (86_400_000 ms) from now, old expired a day
        // ago.
        dm.cleanupObsoleteFiles(listOf("keep"), mapOf("sched" to fmt.format(Date(now + 86_400_000)), "old" to fmt.format(Date(now - 86_400_000))))

        assertTrue(File(media, "keep.jpg").exists() && File(media, "sched.jpg").exists())
        assertEquals("completed", dao.getMedia("sched")?.status)
        assertNull(dao.getMedia("old"))
        // Removing old takes its row, its file and the layouts-folder file named after it.
        assertFalse(File(media, "old.jpg").exists() || layoutFile.exists())

        dm.cleanupObsoleteFiles(emptyList(), emptyMap()) // manifesto vazio confirmado: limpa tudo
        assertTrue(dao.getMedia("keep") == null && !File(media, "keep.jpg").exists())
    }
}
