/*
 * Tests the keep-alive path under Robolectric. BootReceiver starts KeepAliveService in the
 * foreground, and the service opens the splash, then follows the process lifecycle to arm or
 * cancel a reopen alarm. ReopenReceiver either starts the splash, posts a full-screen
 * notification, or does nothing. RebootAction uses the device owner route or PowerManager. The
 * lifecycle is driven by setting the state of the process-wide ProcessLifecycleOwner registry
 * directly, with CREATED standing for background.
 */
package com.selronix.player.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.device.PreferencesManager
import com.selronix.player.app.PlayerActivity
import com.selronix.player.app.RebootAction
import com.selronix.player.app.SplashActivity
import com.selronix.player.receiver.BootReceiver
import com.selronix.player.receiver.PlayTVDeviceAdminReceiver
import com.selronix.player.receiver.ReopenReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    // The InitializationProvider has attached ProcessLifecycleOwner (CREATED, not INITIALIZED)
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Keeps only alarms whose pending intent targets ReopenReceiver.
     */
    private fun reopenAlarms() = alarms.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.component?.className == ReopenReceiver::class.java.name
    }

    /**
     * The registry is shared by the whole process, so a test left in STARTED would make the next
     * one start out foregrounded.
     */
    @After
    fun backToBackground() { process.currentState = Lifecycle.State.CREATED }

    @Test
    fun `boot starts the service in the foreground, opens the splash and follows the app lifecycle`() {
        assertTrue(process.currentState.isAtLeast(Lifecycle.State.CREATED))
        process.currentState = Lifecycle.State.CREATED
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService.ACTION_BOOT_START, start.action)
        // Starts the service with the very intent the receiver sent, as start id 1.
        val controller = Robolectric.buildService(KeepAliveService::class.java, start).create().startCommand(0, 1)
        // The foreground notification is posted on keep_alive_channel.
        assertEquals("keep_alive_channel", shadowOf(controller.get()).lastForegroundNotification.channelId)

        // After two seconds of main looper time, the splash has been started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Em primeiro plano: a sequência de boot para, nada de retry
        process.currentState = Lifecycle.State.STARTED
        // Ten more seconds pass and no further activity start appears.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertNull(shadowOf(app).nextStartedActivity)

        // Vai pro background → reopen em 2 min; volta → cancelado
        process.currentState = Lifecycle.State.CREATED
        val reopen = reopenAlarms().single()
        // triggerAtTime is on the elapsed-realtime clock, so it equals the current elapsed time
        // plus REOPEN_DELAY_BACKGROUND.
        assertEquals(SystemClock.elapsedRealtime() + KeepAliveService.REOPEN_DELAY_BACKGROUND, reopen.triggerAtTime)
        process.currentState = Lifecycle.State.STARTED
        assertTrue(reopenAlarms().isEmpty())

        controller.destroy()
    }

    @Test
    fun `reopen receiver opens the splash from the background, falls back to a notification, and not when auto-start is off`() {
        process.currentState = Lifecycle.State.CREATED
        // With overlay permission and the process in the background, the receiver starts both the
        // splash and the service.
        ShadowSettings.setCanDrawOverlays(true)
        ReopenReceiver().onReceive(app, Intent())
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Sem permissão de sobreposição: notificação full-screen no reopen_channel
        ShadowSettings.setCanDrawOverlays(false)
        ReopenReceiver().onReceive(app, Intent())
        // nextStartedActivity consumes what it returns, so null here means this call started no
        // activity.
        assertNull(shadowOf(app).nextStartedActivity)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2002)
        assertEquals("reopen_channel", notification.channelId)
        assertNotNull(notification.fullScreenIntent)
        // Clears recorded service starts, so the final null check sees only what the next two
        // calls do.
        shadowOf(app).clearStartedServices()

        ShadowSettings.setCanDrawOverlays(true)
        PreferencesManager(app).setAutoStartEnabled(false)
        // With auto-start off, nothing opens even though the process is in the background.
        ReopenReceiver().onReceive(app, Intent())
        process.currentState = Lifecycle.State.STARTED
        PreferencesManager(app).setAutoStartEnabled(true)
        // With auto-start back on but the process foregrounded, nothing opens either.
        ReopenReceiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `reboot goes through the device owner first and falls back to PowerManager`() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val player = Robolectric.buildActivity(PlayerActivity::class.java).get()
        // Without a device owner, the reboot goes through PowerManager.
        RebootAction(player)()
        assertEquals(1, power.timesRebooted)

        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, PlayTVDeviceAdminReceiver::class.java))
        RebootAction(player)()
        // Once the app is device owner, the count stays at 1, so PowerManager is not used.
        assertEquals(1, power.timesRebooted)
    }
}
