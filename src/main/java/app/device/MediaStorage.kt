package app.device

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Gerenciador de armazenamento de mídia
 * Detecta uma raiz de armazenamento com escrita válida.
 * Fallback: quando o External Storage não aceita escrita, usa o Internal (filesDir).
 */
object MediaStorage {

    /**
     * Volatile so the unlocked fast path in getStorageRoot sees a root published by another
     * thread.
     */
    @Volatile
    private var storageRoot: File? = null

    @Volatile
    private var mediaDir: File? = null

    @Volatile
    private var contentDir: File? = null

    @Volatile
    private var layoutsDir: File? = null

    /**
     * true quando o External Storage NÃO aceitou escrita e o player está usando o Internal
     * (filesDir) como storageRoot.
     */
    @Volatile
    private var usingFallback = false

    /** identifica erros de permissão de arquivo (EACCES/EPERM/read-only) em mensagens. */
    fun isPermissionError(message: String?): Boolean {
        // Lowercased so matching ignores case. A null or empty message is never a permission
        // error.
        val m = message.orEmpty().lowercase()
        if (m.isEmpty()) return false
        return m.contains("eacces") || m.contains("permission denied") ||
            m.contains("eperm") || m.contains("operation not permitted") ||
            m.contains("erofs") || m.contains("read-only file system")
    }

    /** label humana do destino de armazenamento (log/diagnóstico). */
    fun getStorageLabel(): String {
        if (storageRoot == null) return "nao resolvido"
        return if (usingFallback) "interno (fallback)" else "externo"
    }

    fun getUsingFallback(): Boolean = usingFallback

    /**
     * aceita a raiz: conseguimos escrever e as subpastas não estão ocupadas por arquivo com
     * o mesmo nome (a função auto-limpa arquivo comum que seria um diretório esperado).
     */
    private fun isValidStorageRoot(root: File): Boolean {
        if (!canWriteTo(root)) return false
        for (name in listOf("playtv_media", "PlayTV_Content", "PlayTV_Layouts")) {
            val sub = File(root, name)
            // A plain file with a subfolder's name would block mkdirs. It is deleted, and the root
            // is rejected if the delete fails.
            if (sub.exists() && !sub.isDirectory) {
                Log.w("MediaStorage", "caminho ocupado por arquivo comum, removendo: ${sub.absolutePath}")
                if (!sub.delete()) return false
            }
            // canWriteTo also creates the subfolder, so an accepted root ends with all three
            // folders present and write-tested.
            if (!canWriteTo(sub)) return false
        }
        return true
    }

    /**
     * Inicializa os diretórios de mídia
     */
    private fun initDirectories(root: File) {
        mediaDir = File(root, "playtv_media").apply { mkdirs() }
        contentDir = File(root, "PlayTV_Content").apply { mkdirs() }
        layoutsDir = File(root, "PlayTV_Layouts").apply { mkdirs() }
        // A raiz é publicada por último: quem a vê pelo caminho rápido já encontra as subpastas.
        storageRoot = root
    }

    /**
     * resolve o storageRoot VÁLIDO (prefere externo, cai pro interno).
     */
    fun getStorageRoot(context: Context): File {
        // The unlocked read returns the cached root. Inside the lock the root is checked again, so
        // resolution runs at most once per reset.
        storageRoot?.let { return it }

        synchronized(this) {
            return storageRoot ?: resolveStorageRoot(context).also { initDirectories(it) }
        }
    }

    /** resolve (sem cache) — devolve raiz externa válida ou, se nenhuma servir, o Internal. */
    private fun resolveStorageRoot(context: Context): File {
        // Insertion order keeps getExternalFilesDir first. The set drops the same directory when
        // getExternalFilesDirs lists it again.
        val externalCandidates = LinkedHashSet<File>()

        try {
            // getExternalFilesDir(null) é a primeira opção
            context.getExternalFilesDir(null)?.let { externalCandidates.add(it) }
        } catch (e: Exception) {
            Log.w("MediaStorage", "getExternalFilesDir falhou: ${e.message}")
        }

        try {
            // Volumes that are currently unavailable come back as null entries and are filtered
            // out.
            context.getExternalFilesDirs(null)?.filterNotNull()?.forEach { dir -> externalCandidates.add(dir) }
        } catch (e: Exception) {
            Log.w("MediaStorage", "getExternalFilesDirs falhou: ${e.message}")
        }

        // The first candidate that passes the write test wins. usingFallback becomes true only
        // when every candidate fails.
        for (ext in externalCandidates) {
            if (isValidStorageRoot(ext)) {
                usingFallback = false
                Log.i("MediaStorage", "✅ Armazenamento externo OK: ${ext.absolutePath}")
                return ext
            }
        }

        // Nenhum externo aceitou escrita.
        usingFallback = true
        val internal = context.filesDir
        Log.e(
            "MediaStorage",
            "⚠️ Nenhum armazenamento externo aceita escrita — usando o INTERNO: ${internal.absolutePath}"
        )
        // reporta o fallback com orientação de correção no aparelho.
        try {
            // A failed report must not block the fallback, so the exception is only logged.
            RemoteLogger.log(
                "error", "storage",
                "Sem permissao de escrita no armazenamento externo (EACCES) - player passou a " +
                "gravar no armazenamento INTERNO. Causa tipica: upgrade de firmware/Android " +
                "deixou Android/data/<pacote> com dono errado. Correcao definitiva no aparelho: " +
                "Limpar dados do app (repareia a tela) ou reinstalar o APK."
            )
        } catch (e: Exception) {
            Log.w("MediaStorage", "nao consegui reportar o fallback: ${e.message}")
        }
        return internal
    }

    /** diretório de conteúdo (PlayTV_Content) na raiz válida. */
    fun getContentDir(context: Context): File {
        getStorageRoot(context)
        // The call above assigns contentDir during the first resolution.
        return contentDir!!
    }

    /** muda de destino. devolve a RAIZ nova quando mudou (pra regravar o layout), senão null. */
    fun resetStorage(context: Context): File? = synchronized(this) {
        // The whole reset runs under the lock. The nested getStorageRoot re-enters the same
        // monitor and re-resolves because storageRoot was cleared.
        val previous = storageRoot
        storageRoot = null
        // Cleared so the flag reflects only the new resolution.
        usingFallback = false
        getStorageRoot(context)
        val current = storageRoot
        // Returns the new root only when a root existed before and the path changed. A first
        // resolution, or the same path, gives null.
        if (previous != null && current != null && previous.absolutePath != current.absolutePath) {
            current
        } else {
            null
        }
    }

    /**
     * Verifica se conseguimos escrever de verdade (escreve e apaga um arquivo teste).
     */
    fun canWriteTo(dir: File?): Boolean {
        if (dir == null) return false
        return try {
            if (!dir.exists()) {
                // If the directory cannot be created, the location counts as not writable.
                if (!dir.mkdirs()) return false
            }
            val test = File(dir, ".playtv_write_test")
            // An actual byte is written because a directory can exist and still reject writes. A
            // failure here, such as EACCES, lands in the catch and returns false.
            FileOutputStream(test).use { it.write(0) }
            val ok = test.exists() && test.length() > 0
            test.delete()
            ok
        } catch (e: Exception) {
            Log.w("MediaStorage", "sem escrita em ${dir.absolutePath}: ${e.message}")
            false
        }
    }

    /**
     * Obtém o diretório de layouts
     */
    fun getLayoutsDir(context: Context): File {
        getStorageRoot(context)
        return layoutsDir!!
    }

    /**
     * Obtém o diretório de mídia
     */
    fun getMediaDir(context: Context): File {
        getStorageRoot(context)
        return mediaDir!!
    }
}
