/*
 * Drives the app's screens end to end under Robolectric. Each test opens a screen through
 * AppTestKit, then lets the kit open whichever activity the app started next. It waits with settle
 * until a condition on views, stored preferences or the stub server holds. setUp gives one station
 * with code ABC123, token tok-1 and id st-1 and a two-item playlist. Because the state machine,
 * preferences and StubServer.shared outlive a test, every test starts from kit.prepare's reset.
 */
package com.selronix.player.app

import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.device.PreferencesManager
import app.state.AppStateMachine
import app.state.PlayerState
import com.selronix.player.R
import com.selronix.player.service.KeepAliveService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val kit = AppTestKit(app)
    private val server = kit.server

    @Before
    fun setUp() {
        // prepare resets the server, so it must run before the station and items are added, or
        // they would be dropped.
        kit.prepare()
        // Code ABC123 maps to token tok-1 and station st-1; the login test types this code and
        // expects tok-1 to be stored.
        server.addStation("ABC123", "tok-1", "st-1")
        // Two playlist files are why the player later shows "Arquivo 1 de 2" or "Arquivo 2 de 2".
        kit.addItems("st-1")
        // Downloads take a couple of seconds, so their progress can be seen
        server.fileBytesPerSecond = 40
    }

    /**
     * finish destroys every opened screen, newest first, and clears the database on a separate
     * thread joined before returning.
     */
    @After
    fun tearDown() = kit.finish()

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun `launch goes to login without a token, to the waiting screen until media is downloaded, then to the player`() {
        // With no token stored, the splash routes to login and also starts KeepAliveService, read
        // back as the next started service.
        kit.open(SplashActivity::class.java)
        assertTrue(kit.next() is LoginActivity)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        kit.closeAll()

        server.markPaid("st-1") // the player's first heartbeat lets it stay
        // Stored token and station id make the splash skip login on the next launch.
        runBlocking { PreferencesManager(app).run { setToken("tok-1"); setStationId("st-1") } }
        kit.open(SplashActivity::class.java)
        // Credentials but no downloaded media send the splash to the fallback screen, which shows
        // the download while it runs.
        val fallback = kit.next() as FallbackActivity
        kit.settle {
            text(fallback, R.id.statusText) == app.getString(R.string.fallback_downloading) && fallback.findViewById<View>(R.id.percentText).visibility == View.VISIBLE &&
                text(fallback, R.id.detailsText).startsWith("Baixando agora:\n• ")
        }
        assertTrue(kit.next() is PlayerActivity)
        kit.closeAll()

        // With the state machine back at Unconfigured, token and completed media stored, the
        // splash skips both login and fallback.
        AppStateMachine.transitionTo(PlayerState.Unconfigured)
        kit.open(SplashActivity::class.java)
        assertTrue(kit.next() is PlayerActivity)
    }

    @Test
    fun `activation ignores an empty code and shows the server's refusal with the button enabled again`() {
        val login = kit.open(LoginActivity::class.java)
        val button = login.findViewById<Button>(R.id.login_button)
        // A click with an empty code leaves the button enabled, and the last assertion shows
        // nothing was logged in or stored.
        button.performClick()
        assertTrue(button.isEnabled)
        login.findViewById<EditText>(R.id.code_input).setText("WRONG")
        button.performClick()
        // settle runs the main looper between checks until the refusal becomes visible.
        kit.settle { login.findViewById<View>(R.id.status_text).visibility == View.VISIBLE }
        assertEquals("Código de ativação inválido", text(login, R.id.status_text))
        assertEquals("Código de ativação inválido", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled && button.text == "ATIVAR")
        // After both the empty and the wrong code, the server records no login and no token is
        // stored.
        assertTrue(server.logins.isEmpty() && runBlocking { PreferencesManager(app).getToken() } == null)
    }

    @Test
    fun `a good code opens the player, which syncs, downloads with progress and plays, and an unpaid station is blocked until paid`() {
        kit.open(SplashActivity::class.java)
        val login = kit.next() as LoginActivity
        login.findViewById<EditText>(R.id.code_input).setText("ABC123")
        login.findViewById<Button>(R.id.login_button).performClick()
        login.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) // again, while it activates
        // After activation, login shows the permission panel; skipping the overlay permission lets
        // it go on to the player.
        kit.settle { login.findViewById<View>(R.id.permission_panel).visibility == View.VISIBLE }
        login.findViewById<Button>(R.id.skip_overlay_button).performClick()
        val player = kit.next() as PlayerActivity
        assertEquals("tok-1", runBlocking { PreferencesManager(app).getToken() })
        // Exactly one login, although the code was sent by click and again by the Enter key.
        assertEquals(1, server.logins.size)

        // N in "Arquivo N de 2" is the file now downloading out of the two added in setUp.
        kit.settle { text(player, R.id.loadingDetails).matches(Regex("Arquivo [12] de 2")) }
        assertEquals(app.getString(R.string.loading_downloading), text(player, R.id.loadingText))
        assertTrue(text(player, R.id.loadingPercent).matches(Regex("\\d+%")))

        // The first heartbeat goes as soon as it plays, and finds the station unpaid
        assertTrue(kit.next() is BlockedActivity)
        // The player finishes itself when it opens the blocked screen.
        assertTrue(player.isFinishing)
        // Waiting for this log proves the blocked screen asked the server once before the station
        // is paid.
        kit.settle { ShadowLog.getLogsForTag("BlockedActivity").any { it.msg == "Ainda bloqueado pelo servidor" } }
        server.markPaid("st-1")
        // Advancing the main looper 60 s lets the blocked screen ask again; now paid, it opens the
        // splash, which opens the player.
        kit.idle(60_000)
        assertTrue(kit.next() is SplashActivity)
        val paid = kit.next() as PlayerActivity
        // Only once Playing is reached is the loading layout expected gone and an image drawn.
        kit.settle { AppStateMachine.state.value == PlayerState.Playing }
        assertEquals(View.GONE, paid.findViewById<View>(R.id.loadingLayout).visibility)
        kit.settle { paid.findViewById<ImageView>(R.id.imageView).drawable != null }
    }
}
