/*
 * Reboots the device through DeviceOwnerHelper first. It falls back to PowerManager only when the
 * helper returns false, and to an su shell command only when PowerManager throws
 * SecurityException.
 */
package com.selronix.player.app

import android.content.Context
import android.os.PowerManager

class RebootAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        android.util.Log.i("PlayerActivity", "reboot_device: tentando reboot")
        // Tenta primeiro via device owner; se nao der, cai no PowerManager.reboot
        // (SecurityException -> shell fallback).
        val usedDeviceOwner =
                app.device.DeviceOwnerHelper.rebootDevice(activity, "comando reboot_device")
        if (!usedDeviceOwner) {
            try {
                val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Without reboot privilege this throws SecurityException.
                pm.reboot(null)
            } catch (e: SecurityException) {
                android.util.Log.w("PlayerActivity", "reboot bloqueado (sem privilegio): ${e.message}")
                try {
                    // exec only starts the process; its result is not awaited or checked.
                    Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
                } catch (ignored: Exception) {
                    // ok, sem alternativa aqui
                }
            } catch (e: Exception) {
                // Other errors are logged without trying su.
                android.util.Log.e("PlayerActivity", "Erro no reboot: ${e.message}")
            }
        }
    }
}
