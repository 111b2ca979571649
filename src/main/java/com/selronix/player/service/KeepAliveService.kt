package com.selronix.player.service

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.device.PreferencesManager
import com.selronix.player.app.SplashActivity
import com.selronix.player.receiver.ReopenReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.selronix.player.R

/**
 * KeepAliveService - Mantém o app vivo no Android TV.
 *
 *  - É um LifecycleObserver (implementa DefaultLifecycleObserver).
 *  - onStart(): app voltou para o foreground → cancela alarme de reopen imediatamente.
 *  - onStop():  app foi para o background → agenda reabertura em 2 min.
 *
 * Fluxo de boot (ACTION_BOOT_START):
 * 1. KeepAliveService promove-se a foreground.
 * 2. Apos 2s, tenta abrir SplashActivity diretamente (startActivity).
 * 3. Posta notificação full-screen intent como fallback.
 * 4. Agenda uma activity PendingIntent via AlarmManager (BAL opt-in).
 * 5. Repete com atrasos crescentes; se todas as tentativas falham, agenda o reopen via ReopenReceiver.
 */
class KeepAliveService : Service(), DefaultLifecycleObserver {

    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private lateinit var alarmManager: AlarmManager
    private lateinit var reopenPendingIntent: PendingIntent

    /** WakeLock parcial que mantém a CPU ativa enquanto o serviço roda. */
    private var wakeLock: PowerManager.WakeLock? = null

    private val handler = Handler(Looper.getMainLooper())

    // ─── Boot retry state ────────────────────────────────────────────────────────
    /** Número de tentativas de boot já feitas nesta sessão. */
    private var bootAttempt = 0

    /** True enquanto a sequência de tentativas de boot está em curso. */
    @Volatile
    private var bootLaunchPending = false

    /**
     * Atrasos crescentes entre tentativas de relançamento após boot.
     */
    private val retryDelays = longArrayOf(
        3_000L,   // retry 1: +3s após primeira chamada
        8_000L,   // retry 2: +8s
        15_000L,  // retry 3: +15s
        30_000L,  // retry 4: +30s
        60_000L   // retry 5: +60s  (≈ 1 min de cobertura extra)
    )

    /**
     * Runnable que renova o WakeLock a cada 12h para nunca expirar completamente.
     * O WakeLock tem timeout de 24h; renovamos no meio para evitar buracos.
     */
    private val wakeLockRenewer = object : Runnable {
        override fun run() {
            try {
                // The old lock is released before a new one is acquired, so the reference-counted
                // lock never ends up held twice.
                wakeLock?.let { if (it.isHeld) it.release() }
                wakeLock = null
            } catch (e: Exception) {
                Log.w(TAG, "WakeLock renew: release falhou: ${e.message}")
            }
            Log.d(TAG, "Renovando WakeLock periódico")
            acquireWakeLock()
        }
    }

    companion object {
        private const val TAG = "KeepAliveService"
        /**
         * The code that starts the service must send this exact action string, or the start is
         * handled as a plain restart.
         */
        const val ACTION_BOOT_START     = "com.selronix.player.ACTION_BOOT_START"

        /** Delay de 2 min depois que o app vai para background. */
        const val REOPEN_DELAY_BACKGROUND = 2 * 60 * 1000L   // 2 min

        /** Delay de 2 min para reabrir o app com segurança. */
        const val REOPEN_DELAY_SAFE     = 2 * 60 * 1000L     // 2 min

        private const val SPLASH_ALARM_RID = 4001
        private const val REOPEN_NOTIF_ID  = 2002
    }

    // ─── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate() {
        super<Service>.onCreate()
        Log.d(TAG, "Service created")
        startForegroundSafely()
        acquireWakeLock()
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        reopenPendingIntent = buildReopenPendingIntent()

        // Registra o service como observer do ciclo de vida do processo.
        // Permite detectar quando o app volta ao foreground (onStart) e quando vai
        // ao background (onStop).
        scope.launch {
            // Deferred onto the main dispatcher because Lifecycle.addObserver must run on the main
            // thread. If the process is already STARTED when the observer is added, the lifecycle
            // replays onStart at once, so any pending reopen and splash alarms are cancelled right
            // away.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@KeepAliveService)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service started, action: ${intent?.action}")

        when (intent?.action) {
            ACTION_BOOT_START -> {
                Log.d(TAG, "Boot start requested. Initiating boot launch sequence...")
                bootLaunchPending = true
                bootAttempt = 0
                // The 2 s delay gives the system time to settle after boot before the first launch
                // cycle.
                handler.postDelayed({ runBootLaunch() }, 2_000)
            }
            else -> {
                // Início que não é de boot (ex.: restart por START_STICKY):
                // verifica em 3s se deve agendar o reopen.
                handler.postDelayed({ onServiceRestartCheck() }, 3_000)
            }
        }

        // START_STICKY restarts arrive with a null intent, which falls into the else branch and
        // runs onServiceRestartCheck.
        return START_STICKY
    }

    private fun runBootLaunch() {
        attemptBootLaunch()
    }

    /**
     * Verifica se o app está em primeiro plano via ProcessLifecycleOwner.
     */
    private fun isAppInForeground(): Boolean {
        return try {
            // Any failure to read the lifecycle is treated as background.
            ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED)
        } catch (_: Exception) { false }
    }

    /**
     * Chamado 3s depois de um início que não é de boot: se o app não está em
     * foreground e o auto-start está ativo, agenda o reopen.
     */
    private fun onServiceRestartCheck() {
        if (!isAppInForeground()) {
            if (!PreferencesManager.isAutoStartEnabled(applicationContext)) {
                Log.d(TAG, "Service restarted, auto_start_enabled=false. Sem reopen.")
                return
            }
            Log.d(TAG, "Service restarted, app fora do foreground. Agendando reopen em 120s.")
            scheduleReopen(REOPEN_DELAY_BACKGROUND)
        }
    }

    /**
     * App foi para o background: agenda a reabertura em 2 minutos,
     * exceto durante a instalação de um update.
     */
    override fun onStop(owner: LifecycleOwner) {
        // While an update is installing, no reopen is scheduled, so a pending alarm from before is
        // left unchanged.
        if (PreferencesManager.isUpdateInstalling(applicationContext)) {
            Log.d(TAG, "App foi pro background durante instalacao de update. Sem reopen.")
            return
        }
        Log.d(TAG, "App went to background. Scheduling reopen in 120s.")
        scheduleReopen(REOPEN_DELAY_BACKGROUND)
    }

    /**
     * Ao detectar que o app voltou ao foreground, cancela a sequência de boot,
     * o alarme de reabertura, a notificação de reopen e o alarme da splash.
     */
    override fun onStart(owner: LifecycleOwner) {
        Log.d(TAG, "App returned to foreground. Cancelling boot launch and scheduled reopen.")
        // Cleared first so that any retry runnable already queued returns at its flag check.
        bootLaunchPending = false
        cancelReopenAlarm()
        cancelReopenNotification()
        cancelSplashAlarm()
    }

    /**
     * Ao deslizar o app da lista de recentes, agenda o reopen em 2 min
     * se auto_start_enabled estiver ativo.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (!PreferencesManager.isAutoStartEnabled(applicationContext)) {
            Log.d(TAG, "Task removed; auto_start_enabled=false, sem reopen.")
            return
        }
        Log.d(TAG, "Task removed from recents. Scheduling reopen in 120s")
        scheduleReopen(REOPEN_DELAY_SAFE)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ─── Foreground notification ─────────────────────────────────────────────────

    private fun startForegroundSafely() {
        try {
            val notif = buildForegroundNotification()
            // From API 34, startForeground must be given the service types.
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceCompat.startForeground(
                    this,
                    1001,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
            } else {
                startForeground(1001, notif)
            }
            Log.d(TAG, "Foreground service started successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting foreground service: ${e.message}", e)
            try {
                // This retries without a service type after the typed call throws. Any failure
                // here is only logged.
                startForeground(1001, buildForegroundNotification())
            } catch (e2: Exception) {
                Log.e(TAG, "Fallback also failed: ${e2.message}")
            }
        }
    }

    private fun buildForegroundNotification(): Notification {
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "keep_alive_channel")
            .setContentTitle("PlayTVi")
            .setContentText("O aplicativo está rodando em segundo plano.")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    // ─── Boot launch sequence ────────────────────────────────────────────────────

    private fun attemptBootLaunch() {
        // Verifica se foi cancelado (app já em foreground).
        if (!bootLaunchPending) {
            Log.d(TAG, "Boot launch cancelled (app already in foreground)")
            return
        }
        if (isAppInForeground()) {
            Log.d(TAG, "App already in foreground, cancelling boot launch")
            bootLaunchPending = false
            return
        }

        // Verifica auto_start no boot também — se desabilitado, cancela a sequência.
        if (!PreferencesManager.isAutoStartEnabled(applicationContext)) {
            Log.d(TAG, "attemptBootLaunch: auto_start_enabled=false, abortando sequencia de boot.")
            bootLaunchPending = false
            return
        }

        // Six launch cycles in total. The first runs 2 s after ACTION_BOOT_START, and the next
        // five are spaced 3, 8, 15, 30 and 60 s apart, so they fire at about 2, 5, 13, 28, 58 and
        // 118 s. The sixth cycle hits the else branch and arms the reopen alarm for about 238 s.
        val maxAttempts = retryDelays.size + 1 // 1 chamada inicial + N retries
        Log.d(TAG, "Boot launch attempt #${bootAttempt + 1}/$maxAttempts")

        // ── Tentativa 1: startActivity() direto ──────────────────────────────
        launchSplashActivity()

        // ── Tentativa 2: full-screen intent notification ──────────────────────
        postFullScreenNotification()

        // ── Tentativa 3: alarm-based activity intent (compatível com BAL) ─────
        scheduleSplashAlarm()

        // ── Agenda próximo ciclo de retry ─────────────────────────────────────
        if (bootAttempt < retryDelays.size) {
            // bootAttempt indexes retryDelays before it is incremented. The `< retryDelays.size`
            // guard keeps the index within 0..4.
            val nextDelay = retryDelays[bootAttempt]
            Log.d(TAG, "Scheduling boot retry in ${nextDelay / 1000}s")
            handler.postDelayed({ runBootRetry() }, nextDelay)
            bootAttempt++
        } else {
            // Todas as tentativas esgotadas.
            // Arma o reopenPendingIntent como rede de segurança via ReopenReceiver:
            // o alarme faz o app tentar reabrir depois do tempo configurado.
            Log.w(TAG, "Boot launch: all retries exhausted. Armando corrente de reopen como rede de segurança.")
            // Cleared before arming the reopen so that a late runnable cannot start another cycle.
            bootLaunchPending = false
            scheduleReopen(REOPEN_DELAY_SAFE)
        }
    }

    /** Chamado pelo Runnable agendado para retry de boot. */
    private fun runBootRetry() {
        attemptBootLaunch()
    }

    // ─── Launch helpers ──────────────────────────────────────────────────────────

    private fun launchSplashActivity() {
        try {
            val intent = Intent(this, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            Log.d(TAG, "startActivity() called")
        } catch (e: Exception) {
            Log.e(TAG, "startActivity() threw exception: ${e.message}", e)
        }
    }

    private fun postFullScreenNotification() {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // This is only logged: the notification is still posted even when full-screen
                // intents are not allowed.
                if (!nm.canUseFullScreenIntent()) {
                    Log.w(TAG, "Full-screen intent permission not granted on API 34+")
                }
            }

            val intent = Intent(this, SplashActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

            // The request code must differ from SPLASH_ALARM_RID. With FLAG_UPDATE_CURRENT, the
            // same code and an equal Intent would resolve to the same PendingIntent as the splash
            // alarm.
            val pendingIntent = createActivityPendingIntent(2001, intent)

            val notification = NotificationCompat.Builder(this, "reopen_channel")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("PlayTVi")
                .setContentText("Retomando reprodução...")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .build()

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A fixed id means each retry cycle replaces the previous notification instead of
            // stacking new ones, and lets cancelReopenNotification remove it.
            nm.notify(REOPEN_NOTIF_ID, notification)
            Log.d(TAG, "Full-screen intent notification posted (BAL opt-in)")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to post full-screen intent notification: ${e.message}", e)
        }
    }

    private fun scheduleSplashAlarm() {
        try {
            val actIntent = Intent(this, SplashActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
            val activityPendingIntent = createActivityPendingIntent(SPLASH_ALARM_RID, actIntent)
            val triggerAt = SystemClock.elapsedRealtime() + 500

            @Suppress("DEPRECATION")
            try {
                // This follows the same exact/inexact rule as scheduleReopen, but the trigger is
                // only 500 ms away because this alarm is one of the immediate launch attempts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !alarmManager.canScheduleExactAlarms()
                ) {
                    alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        activityPendingIntent
                    )
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        activityPendingIntent
                    )
                }
                Log.d(TAG, "Alarm-based activity PendingIntent scheduled (BAL opt-in)")
            } catch (se: SecurityException) {
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    activityPendingIntent
                )
                Log.d(TAG, "Alarm-based launch scheduled (inexact fallback)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule alarm-based launch: ${e.message}", e)
        }
    }

    // ─── Builds a PendingIntent that opts INTO Background Activity Launch ────────

    private fun createActivityPendingIntent(requestCode: Int, intent: Intent): PendingIntent {
        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT refreshes extras when the
        // same request code is reused.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // From API 35 the creator-side opt-in is used, and on API 34 the older start-mode setter.
        // If either throws, the PendingIntent is created without options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val options = ActivityOptions.makeBasic()
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
                return PendingIntent.getActivity(this, requestCode, intent, flags, options.toBundle())
            } catch (e: Exception) {
                Log.w(TAG, "BAL creator opt-in failed (API 35+): ${e.message}")
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                val options = ActivityOptions.makeBasic()
                options.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
                return PendingIntent.getActivity(this, requestCode, intent, flags, options.toBundle())
            } catch (e: Exception) {
                Log.w(TAG, "BAL opt-in failed (API 34): ${e.message}")
            }
        }

        return PendingIntent.getActivity(this, requestCode, intent, flags)
    }

    // ─── Reopen scheduler ────────────────────────────────────────────────────────

    private fun buildReopenPendingIntent(): PendingIntent {
        val reopenIntent = Intent(this, ReopenReceiver::class.java)
        // There is a single reopen PendingIntent with request code 0. Scheduling an alarm with it
        // replaces any earlier reopen alarm, so repeated calls to scheduleReopen move the trigger
        // time rather than adding alarms.
        return PendingIntent.getBroadcast(
            this,
            0,
            reopenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun scheduleReopen(delayMs: Long) {
        // Respeita auto_start_enabled: se desativado, cancela alarmes e notificação pendentes.
        if (!PreferencesManager.isAutoStartEnabled(applicationContext)) {
            Log.d(TAG, "scheduleReopen: auto_start_enabled=false, ignorando.")
            cancelReopenAlarm()
            cancelSplashAlarm()
            cancelReopenNotification()
            return
        }
        // Elapsed realtime counts deep sleep and ignores wall-clock changes. The WAKEUP type fires
        // even while the device is asleep.
        val triggerAt = SystemClock.elapsedRealtime() + delayMs
        @Suppress("DEPRECATION")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31, setExactAndAllowWhileIdle throws without the exact-alarm
                // permission, so an inexact alarm is used instead.
                if (!alarmManager.canScheduleExactAlarms()) {
                    @Suppress("DEPRECATION")
                    alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        reopenPendingIntent
                    )
                    Log.d(TAG, "Inexact reopen alarm scheduled (${delayMs / 1000}s)")
                    return
                }
            }

            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                reopenPendingIntent
            )
            Log.d(TAG, "Exact reopen alarm scheduled (${delayMs / 1000}s)")

        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException scheduling alarm, falling back: ${e.message}")
            try {
                @Suppress("DEPRECATION")
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt,
                    reopenPendingIntent
                )
            } catch (e2: Exception) {
                Log.e(TAG, "Failed even with inexact alarm: ${e2.message}")
            }
        }
    }
    private fun cancelReopenAlarm() {
        try {
            alarmManager.cancel(reopenPendingIntent)
        } catch (e: Exception) {
            Log.w(TAG, "Error canceling alarm: ${e.message}")
        }
    }

    private fun cancelReopenNotification() {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(REOPEN_NOTIF_ID)
        } catch (_: Exception) {}
    }

    private fun cancelSplashAlarm() {
        try {
            val splashIntent = Intent(this, SplashActivity::class.java)
            // Intent matching ignores flags, so this bare Intent matches the flagged one in
            // scheduleSplashAlarm as long as the request code is SPLASH_ALARM_RID. FLAG_NO_CREATE
            // returns null instead of creating a new PendingIntent only to cancel it.
            val pi = PendingIntent.getActivity(
                this, SPLASH_ALARM_RID, splashIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
            )
            // A null result means no splash alarm is pending, so there is nothing to cancel.
            if (pi != null) {
                alarmManager.cancel(pi)
            }
        } catch (_: Exception) {}
    }

    // ─── WakeLock ────────────────────────────────────────────────────────────────

    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PlayTVi::KeepAliveWakeLock"
            ).apply {
                // The 24 h timeout ensures the lock is released even if renewal stops.
                acquire(24 * 60 * 60 * 1000L)
            }
            Log.d(TAG, "WakeLock acquired (24h timeout)")

            // Renova o WakeLock a cada 12h, antes do timeout de 24h.
            handler.removeCallbacks(wakeLockRenewer)
            // A 12 h renewal interval stays well inside the 24 h acquire timeout, so the lock
            // never lapses between renewals.
            handler.postDelayed(wakeLockRenewer, 12 * 60 * 60 * 1000L)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire WakeLock: ${e.message}", e)
        }
    }

    private fun releaseWakeLock() {
        handler.removeCallbacks(wakeLockRenewer)
        try {
            wakeLock?.let {
                if (it.isHeld) it.release()
            }
            wakeLock = null
            Log.d(TAG, "WakeLock released")
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing WakeLock: ${e.message}", e)
        }
    }

    // ─── Destroy ─────────────────────────────────────────────────────────────────

    override fun onDestroy() {
        super<Service>.onDestroy()
        Log.d(TAG, "Service destroyed – scheduling safety reopen and releasing wake lock")
        // This stops queued boot retries from launching after the service is gone.
        bootLaunchPending = false
        // Agenda reopen de segurança: o alarme reabrirá o app em 2 min.
        scheduleReopen(REOPEN_DELAY_SAFE)
        releaseWakeLock()
        // Coroutines are cancelled before the observer is removed. The removal itself runs
        // directly on the main thread here.
        scope.cancel()
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        } catch (_: Exception) {}
    }
}
