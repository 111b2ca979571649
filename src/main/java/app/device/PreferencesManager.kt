/*
 * Keeps app settings in three stores: an encrypted SharedPreferences file for the auth token and
 * station id, AppDao key/value rows for the manifest version, formato and arbitrary string keys,
 * and plain "app_prefs" SharedPreferences for boolean flags and the update-install deadline. The
 * token and station-id getters read the encrypted store first. On a miss, they copy any AppDao row
 * into that store and delete the row, so old values move over lazily. The companion reads the same
 * "app_prefs" keys without needing an instance.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.AppPrefs

@Suppress("DEPRECATION")
class PreferencesManager(private val context: Context) {

    /**
     * Created on first access. If building the encrypted store throws, the same file name is
     * opened as ordinary SharedPreferences instead.
     */
    private val securePreferences: SharedPreferences by lazy {
        try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "playtv_secure_prefs",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            android.util.Log.e("PreferencesManager", "Failed to create EncryptedSharedPreferences, falling back to standard", e)
            // Fallback to standard SharedPreferences if encryption fails
            context.getSharedPreferences("playtv_secure_prefs", Context.MODE_PRIVATE)
        }
    }

    /**
     * Obtained eagerly, so constructing the manager already fetches the database accessor.
     */
    private val dao: AppDao = AppDatabase.getDatabase(context).appDao()

    suspend fun setToken(token: String) {
        securePreferences.edit().putString("auth_token", token).apply()
        // Deleting the AppDao row leaves the secure store holding the only copy, so the getter's
        // fallback never finds an older value.
        dao.deletePref("auth_token")
    }

    suspend fun getToken(): String? {
        val securePref = securePreferences.getString("auth_token", null)
        // The secure value wins whenever present, and AppDao is only queried on a miss.
        if (securePref != null) return securePref
        
        val dbPref = dao.getPref("auth_token")
        if (dbPref != null) {
            // Copy-then-delete migration: this call still returns the AppDao value, and later
            // calls are answered from the secure store.
            securePreferences.edit().putString("auth_token", dbPref).apply()
            dao.deletePref("auth_token")
        }
        return dbPref
    }

    suspend fun setStationId(stationId: String) {
        securePreferences.edit().putString("station_id", stationId).apply()
        dao.deletePref("station_id")
    }

    suspend fun getStationId(): String? {
        val securePref = securePreferences.getString("station_id", null)
        if (securePref != null) return securePref

        val dbPref = dao.getPref("station_id")
        if (dbPref != null) {
            securePreferences.edit().putString("station_id", dbPref).apply()
            dao.deletePref("station_id")
        }
        return dbPref
    }

    suspend fun setManifestVersion(version: String) {
        dao.setPref(AppPrefs("manifest_version", version))
    }

    suspend fun getManifestVersion(): String? {
        return dao.getPref("manifest_version")
    }

    suspend fun setFormato(formato: String) {
        dao.setPref(AppPrefs("formato", formato))
    }

    suspend fun getFormato(): String? {
        return dao.getPref("formato")
    }

    suspend fun savePref(key: String, value: String) {
        dao.setPref(AppPrefs(key, value))
    }

    suspend fun getPrefOrDefault(key: String, default: String): String {
        // The default is used only when AppDao returns null for the key.
        return dao.getPref(key) ?: default
    }

    fun getPreferences(): SharedPreferences {
        // Calling this forces the lazy store to be created, including the fallback path.
        return securePreferences
    }

    // --- Auto-start preference ---
    fun setAutoStartEnabled(enabled: Boolean) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("auto_start_enabled", enabled)
            .apply()
    }

    /**
     * Defaults to true when never set, the same default the companion's static reader uses for
     * this key.
     */
    fun isAutoStartEnabled(): Boolean {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getBoolean("auto_start_enabled", true)
    }

    fun setPlayerReuseV2v(enabled: Boolean) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("player_reuse_v2v", enabled)
            .apply()
    }

    fun isPlayerReuseV2v(): Boolean {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getBoolean("player_reuse_v2v", true)
    }

    /**
     * Uses commit, which writes synchronously, unlike the other setters that use apply, so the
     * flag is on disk before this returns.
     */
    fun setOverlayPermissionHandled(handled: Boolean) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("overlay_permission_handled", handled)
            .commit()
    }

    fun isOverlayPermissionHandled(): Boolean {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getBoolean("overlay_permission_handled", false)
    }

    companion object {
        /** Marca que uma atualização de APK está prestes a ser instalada (janela de 10min). */
        fun markUpdateInstalling(context: Context, durationMs: Long = 10 * 60 * 1000L) {
            // Stores an absolute deadline: with the default 600,000 ms, this is the current time
            // plus 10 minutes.
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong("update_installing_until", System.currentTimeMillis() + durationMs)
                .apply()
        }

        /** Verifica se uma atualização está em andamento (dentro da janela de 10min). */
        fun isUpdateInstalling(context: Context): Boolean {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // Returns false when nothing was ever marked, because the default deadline 0 is always
            // in the past.
            return System.currentTimeMillis() < prefs.getLong("update_installing_until", 0)
        }

        /** Lê auto-start habilitado a partir de um contexto (static helper). */
        fun isAutoStartEnabled(context: Context): Boolean {
            return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("auto_start_enabled", true)
        }
    }
}
