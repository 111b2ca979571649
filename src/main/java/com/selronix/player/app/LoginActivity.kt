/*
 * Activates the device with a code typed on screen, then settles the "draw over other apps"
 * permission before opening PlayerActivity. Button presses, editor actions and remote keys all end
 * in startLogin, which runs SyncManager.performLogin in the lifecycle scope; on success
 * ensureOverlayPermission either moves on at once or shows the permission panel. Leaving for
 * system settings sets awaitingOverlayResult so that onResume re-checks the grant on return, and a
 * flag saved through PreferencesManager lets a skipped request be passed over later. goToPlayer is
 * guarded by navigatedToPlayer, so the several paths that reach it start the player only once.
 */
package com.selronix.player.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selronix.player.R
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.SyncManager
import app.device.PreferencesManager
import kotlinx.coroutines.launch
import app.state.AppStateMachine
import app.state.PlayerState

/**
 * [LoginActivity] handles device activation by code and the overlay permission request.
 */
class LoginActivity : AppCompatActivity() {

    private val TAG = "LoginActivity"

    // Core Managers
    private lateinit var syncManager: SyncManager
    private lateinit var downloadManager: DownloadManager

    // UI Elements
    private var loginButton: Button? = null
    private var codeInput: EditText? = null
    private var statusText: TextView? = null

    // State tracking
    private var awaitingOverlayResult = false // Track if we are waiting for the user to return from Settings
    /**
     * Set only in goToPlayer and never cleared; ensureOverlayPermission, onResume and goToPlayer
     * all return early once it is true.
     */
    private var navigatedToPlayer = false // Flag to prevent multiple navigation attempts

    // Permission UI
    private var formView: View? = null
    private var permissionPanel: View? = null

    // Modern Activity Result API for notification permission
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // The result is ignored.
        }

    /**
     * Requests POST_NOTIFICATIONS on Android 13+ (API 33+).
     * On older versions this is a no-op (runtime permission is not required).
     */
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions stop
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        try {
            val status = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            if (status != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The launcher was registered as a field initializer, which runs before the
                // activity starts, as the Activity Result API requires. Its callback does nothing,
                // so a refusal changes nothing in the login flow.
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        } catch (e: Exception) {
            // A failure is only logged, so onCreate carries on.
            Log.w(TAG, "Pedido de POST_NOTIFICATIONS falhou: ${e.message}")
        }
    }

    /**
     * onCreate: Lifecycle entry point. Initializes UI, managers, and permissions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Keep screen on during the login phase
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Ajusta o layout quando o teclado aparece
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // 1. Initialize Managers
        downloadManager = DownloadManager.getInstance(applicationContext)
        // A new SyncManager is built for each activity instance, sharing the DownloadManager
        // singleton and the application context.
        syncManager = SyncManager(applicationContext, downloadManager)

        // 2. Map UI Components
        loginButton = findViewById(R.id.login_button)
        codeInput = findViewById(R.id.code_input)
        statusText = findViewById(R.id.status_text)
        formView = findViewById(R.id.form_view)
        // showPermissionPanel switches between these two views by hiding formView and showing
        // permissionPanel.
        permissionPanel = findViewById(R.id.permission_panel)

        // 3. Setup Click Listeners
        findViewById<Button>(R.id.grant_overlay_button)?.setOnClickListener { openOverlaySettings() }
        findViewById<Button>(R.id.skip_overlay_button)?.setOnClickListener { skipOverlayPermission() }
        // Every login trigger, including the key handlers bound next, goes through startLogin,
        // which guards itself against repeats.
        loginButton?.setOnClickListener { startLogin() }

        // 4. Setup Key Listeners for TV Remote compatibility
        bindKeyListeners()

        // 5. Request Notification Permission (API 33+)
        requestNotificationPermission()
    }

    /**
     * startLogin: Validates input and starts the async authentication flow.
     */
    private fun startLogin() {
        // Trimmed so that a code of only spaces counts as empty.
        val code = codeInput?.text.toString().trim()
        // An empty or blank code does nothing. No message is shown. Nor does a press while the
        // button is disabled, that is while a login is pending or after one succeeded.
        if (code.isNotEmpty() && loginButton?.isEnabled != false) {
            // lifecycleScope runs on the main immediate dispatcher, so the button is disabled
            // before the first suspension. A second trigger from another key handler then sees it
            // disabled and is ignored. The coroutine is cancelled if the activity is destroyed
            // while performLogin is suspended.
            lifecycleScope.launch {
                loginButton?.isEnabled = false
                loginButton?.text = "ATIVANDO..."
                statusText?.visibility = View.GONE

                // Suspends until the server answers; only success and message from the result are
                // used.
                val result = syncManager.performLogin(code)

                // On success the button stays disabled and still reads "ATIVANDO...", so no
                // further login can start while the overlay step runs.
                if (result.success) {
                    Log.d(TAG, "Login bem-sucedido, verificando permissão de sobreposição")
                    ensureOverlayPermission()
                } else {
                    // Show error and reset UI
                    loginButton?.isEnabled = true
                    loginButton?.text = "ATIVAR"
                    // A null message falls back to a generic text, and the same text goes to both
                    // the toast and statusText.
                    val msg = result.message ?: "Falha na ativação"
                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                    statusText?.text = msg
                    statusText?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * ensureOverlayPermission: Checks if 'Draw over other apps' is allowed.
     * If not granted and not skipped, it reveals the overlay request panel.
     */
    private fun ensureOverlayPermission() {
        // Does nothing once navigation has begun or while the activity is finishing, since the
        // coroutine may call this late.
        if (navigatedToPlayer || isFinishing) return

        val prefs = PreferencesManager(this)
        // There are three outcomes. If the permission is granted, the handled flag is saved and
        // the player opens. If it is not granted but was handled before, a hint toast is shown and
        // the player opens. Otherwise the panel is shown and the flow waits for one of its
        // buttons.
        if (Settings.canDrawOverlays(this)) {
            Log.d(TAG, "Permissão de sobreposição já concedida")
            prefs.setOverlayPermissionHandled(true)
            goToPlayer()
        } else {
            if (prefs.isOverlayPermissionHandled()) {
                Log.d(TAG, "Permissão de sobreposição já tratada anteriormente (pulada). Continuando.")
                // A toast failure is swallowed so that it cannot stop the navigation below.
                try {
                    Toast.makeText(this, "Dica: Habilite 'Sobrepor outros apps' para melhor auto-inicialização.", Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                }
                goToPlayer()
            } else {
                Log.d(TAG, "Permissão de sobreposição não concedida, mostrando dialog")
                showPermissionPanel()
            }
        }
    }

    /**
     * openOverlaySettings: Opens the system settings intent for overlay permission.
     */
    private fun openOverlaySettings() {
        // Set before leaving so that onResume, which runs when the user comes back from settings,
        // knows to re-check.
        awaitingOverlayResult = true
        // The package: URI opens the settings page for this app instead of the general list.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        startActivity(intent)
    }

    /**
     * onResume: Resumes the flow after returning from system settings.
     */
    override fun onResume() {
        super.onResume()
        if (navigatedToPlayer) return

        // An ordinary resume does nothing; only a return from openOverlaySettings re-checks. The
        // flag is cleared first, so each trip to settings is checked once.
        if (awaitingOverlayResult) {
            awaitingOverlayResult = false
            val prefs = PreferencesManager(this)
            if (Settings.canDrawOverlays(this)) {
                Log.d(TAG, "Permissão de sobreposição concedida!")
                prefs.setOverlayPermissionHandled(true)
                goToPlayer()
            } else {
                // The handled flag is not saved here, so the user still has to grant the
                // permission or press skip.
                Log.d(TAG, "Permissão de sobreposição não concedida, mostrando opções")
                showPermissionPanel()
            }
        }
    }

    /**
     * goToPlayer: Final step of the login flow. Navigates to the main Player.
     */
    private fun goToPlayer() {
        if (navigatedToPlayer || isFinishing) return
        // Set before startActivity, so a second call arriving from another path returns at the
        // guard above.
        navigatedToPlayer = true
        Log.d(TAG, "Navegando para PlayerActivity...")
        // Notifica a FSM central de que o login foi bem sucedido.
        AppStateMachine.transitionTo(PlayerState.Authenticated)
        // finish removes the login screen, so back from the player does not return to it.
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }

    // --- Keyboard / Remote Key Handling ---

    /**
     * bindKeyListeners: Configures callbacks for keyboard Enter key and Remote Center Button.
     */
    private fun bindKeyListeners() {
        codeInput?.setOnEditorActionListener { _, actionId, event ->
            Log.d(TAG, "Editor action: actionId=$actionId, event=$event")
            // DONE, GO and a hardware Enter all hide the keyboard and log in, while NEXT only
            // moves focus to the button. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Log.d(TAG, "IME_ACTION_DONE - executando login")
                hideKeyboard()
                startLogin()
                true
            } else if (actionId == EditorInfo.IME_ACTION_GO) {
                Log.d(TAG, "IME_ACTION_GO - executando login")
                hideKeyboard()
                startLogin()
                true
            } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                Log.d(TAG, "IME_ACTION_NEXT - focando no botão")
                hideKeyboard()
                loginButton?.requestFocus()
                true
            } else if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                Log.d(TAG, "KEYCODE_ENTER - executando login")
                hideKeyboard()
                startLogin()
                true
            } else {
                false
            }
        }

        // In the field, Enter or center logs in only while the keyboard is hidden. With the
        // keyboard up it returns false, so the key reaches the editor.
        codeInput?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                Log.d(TAG, "EditText key event: keyCode=$keyCode")
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        if (!isKeyboardVisible()) {
                            Log.d(TAG, "DPAD_CENTER/ENTER sem teclado - executando login")
                            startLogin()
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        Log.d(TAG, "DPAD_DOWN - movendo foco para botão")
                        hideKeyboard()
                        loginButton?.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }

        // On the button, center or Enter logs in and up returns focus to the code field; other
        // keys pass through.
        loginButton?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                Log.d(TAG, "Button key event: keyCode=$keyCode")
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                        Log.d(TAG, "DPAD_CENTER/ENTER no botão - executando login")
                        startLogin()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        Log.d(TAG, "DPAD_UP - movendo foco para campo de código")
                        codeInput?.requestFocus()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    /**
     * Runs before the views' own key listeners. Enter is consumed here when the field has focus
     * with the keyboard up, or when the button has focus, so those listeners and onKeyDown never
     * see it.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "dispatchKeyEvent: keyCode=${event.keyCode}")
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    val focused = currentFocus
                    if (focused == codeInput && isKeyboardVisible()) {
                        Log.d(TAG, "dispatchKeyEvent: ENTER no EditText com teclado - executando login")
                        hideKeyboard()
                        startLogin()
                        return true
                    } else if (focused == loginButton) {
                        Log.d(TAG, "dispatchKeyEvent: ENTER no botão - executando login")
                        startLogin()
                        return true
                    }
                }
            }
        }
        // Key-up events and all other keys follow normal dispatch, reaching the listeners and then
        // onKeyDown.
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "Activity onKeyDown: keyCode=$keyCode")
        when (keyCode) {
            // Back with the keyboard up only hides the keyboard. Otherwise it falls to super,
            // which handles back as usual.
            KeyEvent.KEYCODE_BACK -> if (isKeyboardVisible()) {
                Log.d(TAG, "Activity: BACK com teclado visível - escondendo teclado")
                hideKeyboard()
                return true
            }
            // Reached only for keys that no focused view consumed; this logs in when the button
            // holds focus.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (loginButton?.isFocused == true) {
                    Log.d(TAG, "Activity: DPAD_CENTER/ENTER com foco no botão - executando login")
                    startLogin()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun isKeyboardVisible(): Boolean {
        val rootView = window.decorView.rootView
        val visible = android.graphics.Rect().also { rootView.getWindowVisibleDisplayFrame(it) }
        // The keyboard height is estimated as the gap between the root view height and the bottom
        // of the visible frame. For example, a height of 1080 with a bottom of 700 gives 380,
        // which counts as visible. A bottom of 1080 gives 0, which counts as hidden.
        val keypadHeight = rootView.rootView.height - visible.bottom
        // The threshold is in raw pixels, so it covers a different physical size on each screen
        // density.
        return keypadHeight > 200
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // With no focused view there is no window token to hide from, but the soft input mode
            // below is still set.
            currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
            // Keeps the keyboard hidden after the field regains focus, not only for this one call,
            // and keeps the layout resizing set in onCreate.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        } catch (e: Exception) {
            // Only logged, so a failure to hide the keyboard does not block the login that usually
            // follows.
            Log.e(TAG, "Erro ao esconder teclado: ${e.message}")
        }
    }

    // --- Overlay Permission Panel Flow ---

    private fun showPermissionPanel() {
        formView?.visibility = View.GONE
        permissionPanel?.visibility = View.VISIBLE
        // Fades the panel's alpha toward fully opaque over 300 ms.
        permissionPanel?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    private fun skipOverlayPermission() {
        Log.d(TAG, "Usuário pulou a permissão de sobreposição. Salvando escolha.")
        // With the flag saved, a later ensureOverlayPermission skips the panel and goes to the
        // player after a hint toast.
        PreferencesManager(this).setOverlayPermissionHandled(true)
        goToPlayer()
    }

}
