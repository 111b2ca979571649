package app.device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.receiver.PlayTVDeviceAdminReceiver

/**
 * Helper para verificar se o APK tem permissões de Device Owner
 * e reiniciar o aparelho através delas.
 */
object DeviceOwnerHelper {
    
    /**
     * Executar reboot do aparelho via Device Owner.
     * 
     * @param context Contexto Android
     * @param reason Motivo do reboot (para logging)
     * @return true se o reboot foi disparado com sucesso
     */
    fun rebootDevice(context: Context, reason: String): Boolean {
        // DevicePolicyManager.reboot exists from API 24 (N). Older devices report false without
        // trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false
        
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return false
            
            // Only the device owner may call reboot. Checking here returns false instead of
            // relying on an exception.
            if (!dpm.isDeviceOwnerApp(context.packageName)) {
                return false
            }
            
            val adminComponent = ComponentName(context, PlayTVDeviceAdminReceiver::class.java)
            
            // Log antes de executar
            try {
                // Logged before the call because a successful reboot ends the process. Logging
                // errors are swallowed so they cannot block the reboot.
                RemoteLogger.log("warning", "device_owner", "REBOOT do aparelho via Device Owner: $reason")
            } catch (_: Exception) { }
            
            dpm.reboot(adminComponent)
            // true means the request was accepted, not that the device has restarted.
            true
        } catch (e: Exception) {
            Log.w("DeviceOwnerHelper", "Reboot via Device Owner falhou: ${e.message}")
            false
        }
    }
    
    /**
     * Checar se temos permissões de Device Owner
     * 
     * @return true se o APK foi provisionado como Device Owner, false caso contrário
     */
    fun isDeviceOwner(context: Context): Boolean {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return false

            dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            Log.w("DeviceOwnerHelper", "isDeviceOwner falhou: ${e.message}")
            false
        }
    }
}
