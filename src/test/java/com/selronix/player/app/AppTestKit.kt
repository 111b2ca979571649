package com.selronix.player.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import app.device.MediaStorage
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.download.DownloadManager
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** What the screens' tests and the start share: a device with network and disk, screens followed as the app opens them. */
internal class AppTestKit(private val app: Application) {

    val server = StubServer.shared
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** A fresh device: stand-in emptied, online, free disk, empty database, FSM back at the start. */
    fun prepare() {
        server.reset()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ShadowStatFs.registerStats(MediaStorage.getMediaDir(app), 100_000, 100_000, 100_000)
        DownloadManager.getInstance(app).run { onNetworkStateChanged(true); setPlaybackMode(false) }
        clearDatabase()
        AppStateMachine.transitionTo(PlayerState.Unconfigured)
    }

    /** A station's playlist: an image and a web page, each served by the stand-in. */
    fun addItems(stationId: String) {
        val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
        val page = "<html><body><h1>Bem-vindo</h1></body></html>".toByteArray()
        listOf("img1.png" to png, "page2.html" to page).forEachIndexed { i, (name, bytes) ->
            server.addItem(stationId, mapOf("id" to name.substringBefore('.'), "playlist_id" to "p1", "station_id" to stationId,
                "url" to server.addFile(name, bytes), "position" to i + 1, "duration" to 10, "file_size" to bytes.size))
        }
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()

    /** Opens the screen the app started, if any (the newest; permission prompts and the like are dropped). */
    @Suppress("UNCHECKED_CAST")
    fun opened(): Activity? {
        var intent: Intent? = null
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (intent == null && i.component != null) intent = i
        }
        return intent?.let { open(Class.forName(it.component!!.className) as Class<Activity>, it) }
    }

    /** Waits for the app to open a screen and opens it. */
    fun next(timeoutMs: Long = 20_000): Activity {
        var screen: Activity? = null
        settle(timeoutMs) { screen = opened(); screen != null }
        return screen!!
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (ms > 0) idleFor(Duration.ofMillis(ms)) else idle() }

    /** Runs the main looper until [done] (background work finishing meanwhile). */
    fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) = server.await(timeoutMs) { idle(); done() }

    private fun clearDatabase() = Thread { AppDatabase.getDatabase(app).clearAllTables() }.apply { start(); join() }

    /** After a test: screens closed, nothing left in the database for the next. */
    fun finish() {
        closeAll()
        clearDatabase()
    }

    fun closeAll() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }
}
