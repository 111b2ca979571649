package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.device.MediaStorage
import app.device.PreferencesManager
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import java.io.EOFException
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DownloadManager private constructor(
    private val context: Context,
    private val dao: AppDao,
    private val prefs: PreferencesManager,
    private val scope: CoroutineScope
) {

    private val MAX_CONCURRENT_DOWNLOADS: Int
    private val PREF_STORAGE_ROOT: String
    private val _activeFileProgress: MutableStateFlow<Map<String, FileDownloadProgress>>

    private fun isNetworkError(e: Exception): Boolean {
        // A null message becomes an empty string, so only the exception-type checks at the end can
        // classify it. The message is lowercased, so the phrase matches ignore case.
        val msg = e.message?.lowercase() ?: ""
        return msg.contains("no network") ||
                (msg.contains("network") && msg.contains("unreachable")) ||
                msg.contains("unable to resolve host") ||
                msg.contains("failed to connect") ||
                msg.contains("connection reset") ||
                msg.contains("connection refused") ||
                msg.contains("download timeout") ||
                msg.contains("timed out") ||
                msg.contains("timeout") ||
                (msg.contains("socket") && (msg.contains("closed") || msg.contains("exception"))) ||
                msg.contains("broken pipe") ||
                msg.contains("econnrefused") ||
                msg.contains("ehostunreach") ||
                msg.contains("enetunreach") ||
                msg.contains("unexpected end of stream") ||
                msg.contains("end of stream") ||
                msg.contains("incompleto") ||
                // Conexão derrubada no meio da transferência
                msg.contains("stream was reset") ||
                msg.contains("connection closed") ||
                msg.contains("ssl handshake aborted") ||
                msg.contains("connection abort") ||
                msg.contains("recvfrom failed") ||
                msg.contains("software caused connection abort") ||
                e is UnknownHostException ||
                e is ConnectException ||
                e is SocketTimeoutException ||
                e is NoRouteToHostException ||
                e is SSLException ||
                e is EOFException
    }

    /**
     * Detecta erros de PERMISSÃO de storage pela mensagem da exceção; delega para MediaStorage.
     */
    private fun isStoragePermissionError(e: Exception): Boolean {
        return MediaStorage.isPermissionError(e.message)
    }

    private suspend fun migrateFromPreviousRootIfChanged() {
        try {
            val currentRoot = MediaStorage.getStorageRoot(context)
            val previousRoot = prefs.getPrefOrDefault(PREF_STORAGE_ROOT, "")
            // On the first run there is nothing to migrate, so only the current root is recorded.
            if (previousRoot.isEmpty()) {
                // Nenhuma raiz registrada ainda: apenas registra (não há legado para migrar)
                rememberRoot(currentRoot)
                return
            }
            // Roots are compared by absolute path, so two spellings of the same directory would
            // count as a change.
            if (previousRoot == currentRoot.absolutePath) return // raiz estável — nada a fazer
            val legacy = File(previousRoot)
            Log.w(TAG, "🔀 Raiz mudou entre execuções: $previousRoot → ${currentRoot.absolutePath}")
            RemoteLogger.log(
                "warning", "storage",
                "Raiz de armazenamento mudou entre execucoes ($previousRoot -> ${currentRoot.absolutePath}) - migrando arquivos"
            )
            // The old root is unreachable or gone. The new root is still recorded so later starts
            // stop retrying a path that cannot be read.
            if (!legacy.isDirectory) {
                Log.w(TAG, "raiz anterior inacessível, nada a migrar: $previousRoot")
                rememberRoot(currentRoot)
                return
            }
            migrateStorage(legacy, currentRoot)
            // Atualiza o ponteiro após a migração para próximas execuções ficarem estáveis
            rememberRoot(currentRoot)
        } catch (e: Exception) {
            // Any failure lands here before the root is recorded, so the next start compares
            // against the old root again.
            Log.e(TAG, "Erro ao checar troca de raiz", e)
        }
    }

    /**
     * Migra os arquivos baixados da raiz antiga para a nova, no dispatcher de IO.
     */
    private suspend fun migrateStorage(legacy: File, dest: File) {
        withContext(Dispatchers.IO) {
            // The old root is kept only when the body reports false and the old root still lists
            // files. A null listFiles() (not a directory, or an I/O error) counts as empty and
            // lets the delete go ahead.
            val failedBackToPrev = migrateStorageBody(legacy, dest)

            // Se a raiz antiga ainda tem arquivos, ela é mantida para nova tentativa no próximo start
            if (!failedBackToPrev && !legacy.listFiles().isNullOrEmpty()) {
                Log.w(TAG, "⚠️ Raiz anterior ainda tem arquivos (movimento parcial) — retida para retry no próximo start")
                RemoteLogger.log("warning", "storage",
                    "movimento parcial, retida a raiz anterior para retry no proximo start (${legacy.listFiles()?.size ?: 0} arquivos em $legacy)")
                return@withContext
            }
            try {
                // deleteRecursively() reports failure by returning false rather than throwing, so
                // a partial delete reaches neither catch nor log.
                legacy.deleteRecursively()
                Log.d(TAG, "🧹 Raiz anterior limpa: $legacy")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Não consegui limpar a raiz antiga: ${e.message}")
                RemoteLogger.log("warning", "storage", "limpeza da raiz antiga falhou: ${e.message}")
            }
        }
    }

    /**
     * Move um arquivo: tenta o rename e, se falhar, copia, verifica o tamanho e só então apaga a origem.
     * Retorna true no sucesso.
     */
    private fun moveFile(src: File, dest: File): Boolean {
        // Any existing destination is deleted first so the rename is not blocked by it. If that
        // delete fails, it is only logged and the move still proceeds.
        try {
            // Remover dest antigo se existir (evita conflito)
            if (dest.exists() && !dest.delete()) {
                Log.w(TAG, "Could not delete existing: ${dest.name}")
            }
            
            // Tentar rename (move do mesmo filesystem)
            if (src.renameTo(dest)) return true
            // The rename fails across filesystems, for example between internal and external
            // storage, so a copy is the fallback.
            Log.w(TAG, "Rename failed, trying copy fallback...")
            
            // Fallback: cópia sobrescrevendo o destino
            src.copyTo(dest, true)
            
            // Verificar se cópia foi bem sucedida
            if (dest.exists() && dest.length() == src.length()) {
                // Only the byte length is checked. A zero-length source passes when the copy is
                // also empty. The result of deleting the source is ignored, so true can come back
                // while the source remains.
                src.delete() // Remover origem apenas se cópia OK
                Log.d(TAG, "Copy fallback successful")
                return true
            }
            
            Log.e(TAG, "Copy verification failed")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Move file failed: ${e.message}")
            return false
        }
    }

    /** Registra a raiz atual como a efetiva, para a próxima execução detectar trocas. Não faz nada em erro. */
    private suspend fun rememberRoot(root: File) {
        try {
            prefs.savePref(PREF_STORAGE_ROOT, root.absolutePath)
        } catch (e: Exception) {
            // If saving fails, the next start still sees the previous root and runs the migration
            // again.
            Log.w(TAG, "não consegui registrar a raiz: ${e.message}")
        }
    }

    private fun removeFileProgress(mediaId: String) {
        // A new map is assigned so the StateFlow sees an unequal value and emits it. Removing an
        // absent id gives an equal map and no emission.
        val current = _activeFileProgress.value.toMutableMap()
        current.remove(mediaId)
        _activeFileProgress.value = current
    }
    
    /**
     * Reseta itens presos de execuções anteriores: downloading e failed_permanent voltam para pending_retry
     * com retryCount zerado; pending_retry e error têm o retryCount zerado quando maior que zero.
     */
    private suspend fun resetStuckDownloads() {
        try {
            // All four lists come from one snapshot. A save that throws partway leaves the earlier
            // rewrites in place.
            val allMedia = dao.getAllMedia()
            val downloading = allMedia.filter { it.status == "downloading" }
            val pendingRetry = allMedia.filter { it.status == "pending_retry" }
            val error = allMedia.filter { it.status == "error" }
            val failedPermanent = allMedia.filter { it.status == "failed_permanent" }
            val totalStuck = downloading.size + pendingRetry.size + error.size + failedPermanent.size
            // This count includes pending_retry and error items whose retryCount is already zero,
            // which are not rewritten.
            if (totalStuck > 0) {
                Log.w(TAG, "🔄 Found $totalStuck stuck/failed downloads. Resetting...")
                // downloading → pending_retry, com retryCount zerado
                downloading.forEach {
                    dao.saveMedia(it.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${it.mediaId} (was downloading)")
                }
                // Só regrava quando há retryCount a zerar
                (pendingRetry + error).forEach {
                    if (it.retryCount > 0) dao.saveMedia(it.copy(retryCount = 0))
                }
                failedPermanent.forEach {
                    dao.saveMedia(it.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${it.mediaId} (was failed_permanent, fresh start)")
                }
                Log.d(TAG, "  ${pendingRetry.size} pending_retry + ${error.size} error: retryCount zerado, re-enfileiram no próximo manifest")
                Log.d(TAG, "  ${failedPermanent.size} failed_permanent items reset for fresh retry")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting stuck downloads", e)
        }
    }
    
    /**
     * Inicia MAX_CONCURRENT_DOWNLOADS workers de download no scope.
     */
    private fun startDownloadWorkers() {
        Log.d(TAG, "🚀 Starting $MAX_CONCURRENT_DOWNLOADS download workers")
        
        // Workers get indexes 0 to MAX_CONCURRENT_DOWNLOADS-1 and run without being awaited. A
        // value of zero or less starts no workers.
        repeat(MAX_CONCURRENT_DOWNLOADS) { workerIndex ->
            scope.launch {
                runDownloadWorker(workerIndex)
            }
        }
    }
    
}
