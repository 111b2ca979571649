/*
 * Builds the device facts sent with the access request. Model, Android release and app version are
 * always set. Memory, media-root storage and MAC address are filled in one guarded block.
 */
package com.selronix.player.sync

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import app.device.MacAddressProvider
import app.device.MediaStorage

/**
 * Monta o mapa "device_info" do access.php, com as chaves de DeviceInfoRequest (bytes).
 */
class DeviceInfoManager(private val context: Context) {

    fun buildDeviceInfoMap(): Map<String, Any> {
        val info = mutableMapOf<String, Any>(
            "device_model" to Build.MODEL,
            "android_version" to Build.VERSION.RELEASE,
            "app_version" to (try {
                // A lookup failure and a null versionName both end as "unknown".
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) { null } ?: "unknown")
        )
        // A failure at any step keeps the entries added before it, so the map may hold only some
        // of these keys.
        try {
            val mem = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
            info["total_memory"] = mem.totalMem
            info["available_memory"] = mem.availMem
            val stat = StatFs(MediaStorage.getStorageRoot(context).absolutePath)
            info["total_storage"] = stat.totalBytes
            info["available_storage"] = stat.availableBytes
            info["mac_address"] = MacAddressProvider.getDeviceMacAddress(context)
        } catch (e: Exception) {
            android.util.Log.w("DeviceInfoManager", "device info incompleto: ${e.message}")
        }
        return info
    }
}
