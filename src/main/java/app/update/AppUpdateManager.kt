package app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import app.device.PreferencesManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.update.AppUpdateInstallReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Checa update no servidor e instala.
 *
 * Estratégia:
 *   1. Download do APK via OkHttp
 *   2. Tenta install SILENCIOSO via PackageInstaller (precisa ser Device Owner)
 *   3. Se não for Device Owner, cai em ACTION_VIEW + FileProvider (1 tap do usuário)
 */
class AppUpdateManager(
    private val context: Context,
) {

    private val api: PlayTVApi = ApiClient.api

    private val prefs by lazy {
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    }

    // Auto-update desativado: nunca é atribuído, cancelUpdate() só o limpa.
    private var updateJob: Job? = null

    /**
     * [force] = false: respeita a janela de INSTALL_INTERVAL_MS entre tentativas
     * de instalar a mesma versão. [force] = true: ignora essa janela e instala JÁ.
     */
    suspend fun checkForUpdate(force: Boolean) {
        val resp = try {
            api.updateApk(context.packageName, CURRENT_VERSION_CODE, if (force) 1 else 0)
        } catch (e: Exception) {
            Log.w("AppUpdateManager", "updateApk falhou: ${e.message}")
            return
        }
        if (!resp.isSuccessful || resp.body() == null) {
            Log.w("AppUpdateManager", "updateApk HTTP ${resp.code()}")
            return
        }
        val update = resp.body()!!
        if (update.versionCode <= 0 || update.versionCode <= CURRENT_VERSION_CODE) {
            Log.d("AppUpdateManager", "Sem update (atual=$CURRENT_VERSION_CODE, servidor=${update.versionCode})")
            return
        }

        Log.i("AppUpdateManager", "Update disponivel: $CURRENT_VERSION_CODE -> ${update.versionCode} (${update.versionName})")

        // Throttle: a mesma versão não é retentada antes de INSTALL_INTERVAL_MS
        // desde a última tentativa. force=true (clique do botão Atualizar) SEMPRE ignora.
        val lastAttemptVer = prefs.getInt("install_attempt_version_code", 0)
        val lastAttemptAt = prefs.getLong("install_attempt_at", 0L)
        val elapsed = System.currentTimeMillis() - lastAttemptAt
        if (!force && lastAttemptVer == update.versionCode && 0L <= elapsed && elapsed < INSTALL_INTERVAL_MS) {
            Log.i("AppUpdateManager", "Install de v${update.versionCode} ja tentado ha ${elapsed / 60000}min; proxima tentativa em ${(INSTALL_INTERVAL_MS - elapsed) / 60000}min")
            return
        }

        val downloadUrl = update.downloadUrl ?: return
        val apk = downloadAndVerify(downloadUrl, update.versionCode, update.sizeBytes, update.sha256) ?: run {
            Log.w("AppUpdateManager", "Download do APK falhou; backoff 30min")
            delay(30 * 60 * 1000L)
            return
        }

        // Marca a tentativa de instalação (versão e timestamp) usada pelo throttle.
        prefs.edit()
            .putInt("install_attempt_version_code", update.versionCode)
            .putLong("install_attempt_at", System.currentTimeMillis())
            .apply()
        PreferencesManager.markUpdateInstalling(context)

        // Install silencioso (Device Owner) ou Intent (usuário confirma).
        if (!installSilently(apk)) {
            Log.i("AppUpdateManager", "Install via Intent (usuario pode ver prompt do sistema)")
            launchInstallIntent(apk)
        } else {
            Log.i("AppUpdateManager", "PackageInstaller (silent) acionado")
        }
    }

    /**
     * Baixa o APK SE necessário e verifica SHA-256.
     *
     * Cache por versionCode: se já existe um APK em disco pra essa mesma versão
     * E o tamanho bate com o anunciado pelo servidor E o SHA-256 também bate (se
     * o servidor mandou), reaproveita o arquivo sem refazer o download.
     */
    private suspend fun downloadAndVerify(url: String, versionCode: Int, expectedSize: Long?, sha256: String?): File? = withContext(Dispatchers.IO) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val outFile = File(dir, "playtvi-update.apk")

        if (outFile.exists() && outFile.length() > 0 && prefs.getInt("downloaded_version_code", 0) == versionCode) {
            val sizeOk = expectedSize == null || expectedSize!! <= 0 || outFile.length() == expectedSize
            val shaOk = if (!sha256.isNullOrBlank()) {
                val localHash = sha256Of(outFile)
                localHash != null && localHash.equals(sha256, ignoreCase = true)
            } else {
                true // servidor não forneceu hash; confia no tamanho
            }
            if (sizeOk && shaOk) {
                Log.i("AppUpdateManager", "Reaproveitando APK v$versionCode ja baixado (${outFile.length()} bytes)")
                return@withContext outFile
            } else {
                Log.w("AppUpdateManager", "APK em cache invalido (size/sha); re-baixando")
            }
        }

        val downloaded = downloadApk(url, expectedSize) ?: return@withContext null
        // Verificação de integridade opcional (servidor pode não enviar sha256).
        if (!sha256.isNullOrBlank()) {
            val localHash = sha256Of(downloaded)
            if (localHash == null || !localHash.equals(sha256, ignoreCase = true)) {
                Log.e("AppUpdateManager", "Checksum SHA-256 nao confere; abortando install.")
                downloaded.delete()
                prefs.edit().remove("downloaded_version_code").apply()
                return@withContext null
            }
        }
        prefs.edit().putInt("downloaded_version_code", versionCode).apply()
        return@withContext downloaded
    }

    /** Baixa o APK pro diretório de downloads do app; null se falhar ou o tamanho não bater. */
    private suspend fun downloadApk(url: String, expectedSize: Long?): File? = withContext(Dispatchers.IO) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val outFile = File(dir, "playtvi-update.apk")
        if (outFile.exists()) outFile.delete()

        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build()
            val resp = client.newCall(Request.Builder().url(url).build()).execute()
            resp.use { r ->
                if (!r.isSuccessful) {
                    Log.w("AppUpdateManager", "Download HTTP ${r.code}")
                    return@use null
                }
                r.body?.byteStream()?.use { input ->
                    FileOutputStream(outFile).use { out ->
                        input.copyTo(out, bufferSize = 64 * 1024)
                    }
                } ?: return@use null
                if (expectedSize != null && expectedSize!! > 0 && outFile.length() != expectedSize) {
                    Log.w("AppUpdateManager", "Tamanho final difere do esperado (${outFile.length()} vs $expectedSize)")
                    outFile.delete()
                    return@use null
                }
                outFile
            }
        } catch (e: Exception) {
            Log.e("AppUpdateManager", "Falha ao baixar APK: ${e.message}", e)
            outFile.delete()
            null
        }
    }

    private fun sha256Of(file: File): String? = try {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { ins ->
            val buffer = ByteArray(64 * 1024)
            var n: Int
            while (ins.read(buffer).also { n = it } > 0) md.update(buffer, 0, n)
        }
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        Log.e("AppUpdateManager", "Falha calculando SHA-256: ${e.message}")
        null
    }

    /** Auto-update desativado: atualização só manual (checkForUpdate(force = true)).
     *  Aqui só registra isso no log. */
    fun startAutoUpdate(scope: CoroutineScope) {
        Log.i("AppUpdateManager", "Auto-update DESATIVADO — atualização somente manual (botão 'Atualizar' do painel).")
    }

    fun cancelUpdate() {
        updateJob?.cancel()
        updateJob = null
    }

    /** Fallback: abre o instalador do sistema via Intent (precisa 1 tap do usuário). */
    private fun launchInstallIntent(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.updateprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AppUpdateManager", "Falha ao iniciar instalacao via Intent: ${e.message}", e)
        }
    }

    /**
     * Tenta instalar o APK de forma SILENCIOSA via PackageInstaller (só funciona
     * quando o app é Device Owner). Em qualquer falha retorna false → caller cai
     * no Intent ACTION_VIEW comum.
     */
    private fun installSilently(file: File): Boolean {
        try {
            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            session.use { sess ->
                try {
                    val outStream = sess.openWrite("playtvi.apk", 0, file.length())
                    outStream.use { sink ->
                        FileInputStream(file).use { src ->
                            src.copyTo(sink)
                        }
                        sess.fsync(sink)
                    }
                    // O resultado do commit é entregue ao AppUpdateInstallReceiver.
                    val intent = Intent(context, AppUpdateInstallReceiver::class.java)
                    val pi = PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE // o sistema preenche EXTRA_STATUS
                    )
                    sess.commit(pi.intentSender)
                } catch (e: Exception) {
                    sess.abandon() // descarta a sessão e o APK copiado nela
                    throw e
                }
            }
            return true
        } catch (e: SecurityException) {
            Log.d("AppUpdateManager", "PackageInstaller bloqueado (sem Device Owner): ${e.message}")
            return false
        } catch (e: Exception) {
            Log.w("AppUpdateManager", "PackageInstaller falhou, vai cair em Intent: ${e.message}")
            return false
        }
    }

    companion object {
        private const val CURRENT_VERSION_CODE = 40

        // Janela mínima entre tentativas de instalar a mesma versão (6h).
        private const val INSTALL_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
