package app.device

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gerenciador de arquivo de localização
 */
object LocationFileManager {

    /**
     * Cria arquivo location.json em múltiplos diretórios
     */
    suspend fun writeLocationFile(context: Context, city: String, state: String): Boolean = withContext(Dispatchers.IO) {
        // A blank city or state writes nothing and returns false, so no location.json is ever
        // created with an empty field.
        if (city.isBlank() || state.isBlank()) {
            Log.e("LocationFileManager", "Cidade ou estado vazios, não criando location.json")
            return@withContext false
        }

        // If building the JSON fails, the method returns before any path is touched.
        val json = try {
            val jsonObject = JSONObject().apply {
                put("city", city)
                put("state", state)
            }
            jsonObject.toString()
        } catch (e: Exception) {
            Log.e("LocationFileManager", "Erro ao gerar JSON: ${e.message}")
            return@withContext false
        }

        // Counts only the paths whose file exists and is non-empty after the write. One success
        // out of the two paths is enough to return true.
        var successCount = 0

        for (path in buildLocationPaths(context)) {
            try {
                val file = File(path)
                // Garante que o diretório exista
                file.parentFile?.mkdirs()

                // Append is false, so each write replaces the previous contents instead of adding
                // to them.
                val writer = FileWriter(file, false)
                writer.use {
                    it.write(json)
                    it.flush()
                }

                // Verifica se o arquivo foi realmente criado e tem conteúdo
                if (file.exists() && file.length() > 0) {
                    Log.d("LocationFileManager", "✅ location.json criado: $path")
                    successCount++
                }
            } catch (e: Exception) {
                // A failure at one path is logged and the loop still tries the next path.
                Log.e("LocationFileManager", "Erro ao criar arquivo em $path: ${e.message}")
            }
        }

        successCount > 0
    }

    /**
     * Constrói os caminhos dos arquivos de localização na raiz de armazenamento detectada
     */
    private fun buildLocationPaths(context: Context): List<String> {
        // Uses the same root MediaStorage resolves for media, which is filesDir when the external
        // fallback is active.
        val root = MediaStorage.getStorageRoot(context)  // Obtém a raiz detectada
        return listOf(
            File(root, "PlayTV_Content/location.json").absolutePath,
            File(root, "playtv_media/location.json").absolutePath
        )
    }

    /**
     * Salva cidade e estado nas preferências
     */
    suspend fun saveCityStateToPreferences(context: Context, city: String, state: String) {
        val prefs = PreferencesManager(context)
        prefs.savePref("location_city", city)
        prefs.savePref("location_state", state)
        Log.d("LocationFileManager", "Localização salva nas preferências: $city, $state")
    }

    /**
     * Obtém cidade e estado das preferências; (null, null) se algum estiver vazio
     */
    suspend fun getCityStateFromPreferences(context: Context): Pair<String?, String?> {
        val prefs = PreferencesManager(context)
        val city = prefs.getPrefOrDefault("location_city", "")
        val state = prefs.getPrefOrDefault("location_state", "")
        // Both values must be non-empty. A single saved value still yields (null, null).
        return if (city.isNotEmpty() && state.isNotEmpty()) Pair(city, state) else Pair(null, null)
    }

    /**
     * Atualiza location.json com base nas preferências atuais
     */
    suspend fun updateLocationFileFromPreferences(context: Context): Boolean {
        val (city, state) = getCityStateFromPreferences(context)
        if (city != null && state != null) {
            return writeLocationFile(context, city, state)
        }
        Log.w("LocationFileManager", "Não foi possível atualizar location.json: Preferências vazias")
        return false
    }
}
