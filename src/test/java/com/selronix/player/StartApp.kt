package com.selronix.player

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.state.AppStateMachine
import com.selronix.player.app.AppTestKit
import com.selronix.player.app.LoginActivity
import com.selronix.player.app.SplashActivity
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The start (README "Start the app"), not a test: launches the app as its users do, SplashActivity under
 * Robolectric with PlayTVApplication, against the stand-in server, for `start.seconds` seconds, and
 * prints each screen it reaches and what it shows. Left out of `mvn test`; run by the `start` profile.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private val httpLog = Logger.getLogger(OkHttpClient::class.java.name).apply { level = Level.WARNING }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val kit = AppTestKit(app)
        val server = kit.server
        kit.prepare()
        server.addStation("ABC123", "tok-demo", "st-demo")
        kit.addItems("st-demo")
        server.fileBytesPerSecond = 40 // a slow line, so the download progress shows
        val seconds = System.getProperty("start.seconds", "30").toLong()
        println("Stand-in server at ${server.url}: station st-demo, activation code ABC123, playlist img1.png (image) and page2.html (web page)")
        println("Starting ${app.javaClass.simpleName} → ${SplashActivity::class.java.simpleName} for $seconds s")

        println("\n== Screen: ${SplashActivity::class.java.simpleName}")
        var screen: Activity = kit.open(SplashActivity::class.java)
        var shown = ""
        var state = ""
        var page: String? = null
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The main looper keeps pace with the clock
            Thread.sleep(100)
            kit.idle(100)
            kit.opened()?.let { screen = it; shown = ""; println("\n== Screen: ${it.javaClass.simpleName}") }
            val now = AppStateMachine.state.value.toString()
            if (now != state) { state = now; println("   (app state: $now)") }
            // Robolectric's WebView renders nothing: each page the player opens finishes loading as in a browser
            val web = screen.findViewById<WebView?>(R.id.webView)
            if (web == null || !web.isShown) page = null
            else if (page == null) page = shadowOf(web).lastLoadedUrl?.also { shadowOf(web).webViewClient.onPageFinished(web, it) }
            val text = describe(screen.window.decorView).joinToString(" | ").ifEmpty { "(nothing yet)" }
            if (text != shown) { shown = text; println("   shows: $text") }
            if (screen is LoginActivity) actAsUser(screen)
        }
        println("\nStopped after $seconds s on ${screen.javaClass.simpleName}")
        kit.finish()
    }

    /** On the login screen a user types the code and presses the button, then skips the overlay permission. */
    private fun actAsUser(login: Activity) {
        val code = login.findViewById<EditText>(R.id.code_input)
        val button = login.findViewById<Button>(R.id.login_button)
        val skip = login.findViewById<Button>(R.id.skip_overlay_button)
        if (code.isShown && code.text.isEmpty()) {
            println("   user types ABC123 and presses ${button.text}")
            code.setText("ABC123")
            button.performClick()
        } else if (skip.isShown) {
            println("   user presses ${skip.text}")
            skip.performClick()
        }
    }

    private fun describe(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is EditText -> listOf("[field ${v.hint}: '${v.text}']")
        v is Button -> listOf("[button ${v.text}${if (v.isEnabled) "" else ", disabled"}]")
        v is TextView -> listOfNotNull(v.text.toString().replace("\n", " / ").takeIf { it.isNotBlank() })
        v is WebView -> listOf("[web page ${shadowOf(v).lastLoadedUrl?.substringAfterLast('/')}]")
        v is ImageView -> if (v.drawable != null) listOf("[image]") else emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { describe(v.getChildAt(it)) }
        else -> emptyList()
    }
}
