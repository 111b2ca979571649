package com.selronix.player.download

import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

class DownloadManager(
    private val dao: AppDao,
    private val reporter: DownloadStatusReporter
) {

    private val MAX_RETRIES = 5

    // Estimativa de tamanho quando o backend não informa o file_size.
    // Usado para o check de espaço livre não ser burlado por fileSize=null.
    private val DEFAULT_FILE_SIZE_ESTIMATE = 100L * 1024 * 1024

    private val bestProgress = java.util.concurrent.ConcurrentHashMap<String, f5.n_2>()

    // Baixa um item de mídia: checagem de rede, retomada, streaming para o .tmp,
    // validação, move para o destino final e tratamento de erro.
    suspend fun downloadItem(item: MediaItem) {
        // Itens de layout (moduleId 101) seguem um fluxo próprio.
        if (item.moduleId == 101) {
            downloadLayoutItem(item)
            return
        }

        var extension = guessExtension(item.url)
        val fileName = "${item.id}.$extension"
        
        // Conteúdo HTML é salvo no CONTENT_DIR; o restante no STORAGE_DIR.
        val isHtml = extension.lowercase() == "html" 

        val targetDir = if (isHtml) getCONTENT_DIR() else getSTORAGE_DIR()
        val file = File(targetDir, fileName)
        val tmpFile = File(targetDir, "$fileName.tmp")
        // Posição repassada ao handleDownloadError: 0 até a resposta ser aceita, depois o byte inicial
        var resumeFrom = 0L

        try {
            // Network pre-check com até 2 novas tentativas
            if (!isNetworkAvailable()) {
                Log.w("DownloadManager", "⚠️ First network check failed for ${item.id}, retrying in 3s...")
                kotlinx.coroutines.delay(3000)
                if (!isNetworkAvailable()) {
                    Log.w("DownloadManager", "⚠️ Second network check failed, retrying in 5s with TCP ping...")
                    kotlinx.coroutines.delay(5000)
                    if (!isNetworkAvailable()) {
                        throw Exception("No network connectivity")
                    }
                }
                Log.d("DownloadManager", "✅ Network available after retry for ${item.id}")
            }

            // Disk space pre-check (usa a estimativa padrão quando fileSize é null)
            val estimatedSize = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
            // With no fileSize the 100 MB estimate is checked instead. The check covers the whole
            // file even when part of it is already in the .tmp.
            if (!hasSufficientDiskSpace(estimatedSize)) {
                throw Exception("Insufficient disk space (need ${estimatedSize / (1024 * 1024)}MB)")
            }

            val existing = dao.getMedia(item.id)
            val attemptCount = existing?.retryCount ?: 0

            var startByte = 0L
            var resuming = false

            // Resume detection
            if (tmpFile.exists()) {
                val existingTmpSize = tmpFile.length()
                val totalSize = item.fileSize
                if (existingTmpSize > 0) {
                    // Um .tmp que já alcança o tamanho esperado do arquivo é descartado.
                    if (totalSize != null && totalSize > 0 && existingTmpSize >= totalSize) {
                        tmpFile.delete()
                        android.util.Log.w("DownloadManager", "⚠️ .tmp inconsistente (${existingTmpSize}B >= esperado ${totalSize}B), recomeçando ${item.id}")
                    } else {
                        Log.d("DownloadManager", "🔄 Resuming download from byte $existingTmpSize for ${item.id}")
                        startByte = existingTmpSize
                        resuming = true
                    }
                }
            }

            // The attempt number is the stored retryCount plus one. It is 1 for an item with no
            // record.
            Log.d("DownloadManager", "⬇️ Starting download: ${item.id} (attempt ${attemptCount + 1})" + if (resuming) " [RESUMING]" else "")

            val mediaCache = com.selronix.player.persistence.MediaCache(
                id = item.id,
                fileName = fileName,
                localPath = file.absolutePath,
                size = item.fileSize ?: 0L,
                downloadedBytes = startByte,
                status = "downloading",
                lastSync = System.currentTimeMillis(),
                checksum = item.checksum,
                layoutVersion = item.layoutVersion,
                layoutContentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true,
                sourceUrl = item.url,
                lastSourceUpdateAt = item.updatedAt,
                retryCount = attemptCount,
                totalBytes = startByte,
                lastHeartbeatTimestamp = System.currentTimeMillis()
            )
            // The row is saved as "downloading" before the request goes out, so an interrupted run
            // still leaves a record with the resume offset.
            dao.saveMedia(mediaCache)

            updateProgress()
            updateFileProgress(item.id, fileName, startByte, item.fileSize ?: 0L)

            val requestBuilder = Request.Builder()
                .url(item.url)
                .header("User-Agent", "PlayTV-Android/2.0")

            if (resuming) {
                requestBuilder.header("Range", "bytes=$startByte-")
            }

            // execute() blocks, so the call runs on the IO dispatcher.
            val response: Response = withContext(Dispatchers.IO) {
                mediaHttpClient.newCall(requestBuilder.build()).execute()
            }

            val httpCode = response.code

            if (!response.isSuccessful) {
                response.close()
                // These codes end the item without an exception and set retryCount to MAX_RETRIES.
                // Any other non-2xx status is thrown with resumeFrom still 0 and the .tmp kept.
                if (httpCode in listOf(400, 401, 403, 404, 410, 451)) {
                    Log.e("DownloadManager", "🚫 HTTP $httpCode - Permanent failure for ${item.id}")
                    val failedCache = mediaCache.copy(
                        status = "failed_permanent",
                        retryCount = MAX_RETRIES
                    )
                    dao.saveMedia(failedCache)
                    // Falha permanente: descarta o .tmp e encerra sem novas tentativas
                    if (tmpFile.exists()) tmpFile.delete()
                    return
                }
                throw Exception("HTTP $httpCode: ${response.message}")
            }

            // Servidor ignorou o Range: recomeça do zero
            if (startByte > 0L && httpCode != 206) {
                Log.w("DownloadManager", "⚠️ Server doesn't support Range requests. Restarting download.")
                if (tmpFile.exists()) tmpFile.delete()
                startByte = 0L
            }

            if (httpCode == 206 && startByte > 0L) {
                val contentRange = response.header("Content-Range")
                // "bytes 1000-1999/5000" becomes "1000-1999/5000", then "1000". The result must
                // equal startByte.
                val serverStart = contentRange
                    ?.replace("bytes ", "")
                    ?.substringBefore("-")
                    ?.trim()
                    ?.toLongOrNull()
                // The .tmp is deleted before throwing, so the next attempt starts from byte zero.
                if (serverStart == null || serverStart != startByte) {
                    Log.w("DownloadManager", "⚠️ Content-Range divergente p/ ${item.id} (esperado $startByte, veio $serverStart). Recomecando do zero.")
                    response.close()
                    if (tmpFile.exists()) tmpFile.delete()
                    throw Exception("Content-Range mismatch")
                }
            }

            // From here on, failures are reported with the offset this attempt started from. That
            // offset is 0 if the server ignored the Range.
            resumeFrom = startByte
            val responseBody = response.body ?: throw Exception("Empty response body")

            // Com 206 (resume), contentLength é o delta. Calcular total = startByte + delta.
            val contentLength = responseBody.contentLength()
            // For example, a resume from 1,000,000 with a 206 body of 4,000,000 bytes gives
            // 5,000,000. An unknown length (-1) gives 0.
            val totalSize = when {
                httpCode == 206 && contentLength > 0 -> startByte + contentLength
                httpCode != 206 && contentLength > 0 -> contentLength
                else -> 0L
            }
            val expectedMetadataSize = if (totalSize > 0) totalSize else (item.fileSize ?: 0L)

            // Streaming com buffer de 32KB; metadados salvos a cada 512KB ou a cada 5s
            val inputStream = responseBody.byteStream()
            // The file is appended only while startByte is still above zero. After an ignored
            // Range, resuming stays true but startByte is 0, so the .tmp is truncated.
            val outputStream = FileOutputStream(tmpFile, resuming && startByte > 0)
            var finalTotal = 0L
            try {
                val buffer = ByteArray(32 * 1024)
                var bytesRead: Int
                var currentBytes = startByte
                var bytesSinceLastFlush = 0L
                var lastHeartbeat = System.currentTimeMillis()

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    currentBytes += bytesRead
                    bytesSinceLastFlush += bytesRead

                    val now = System.currentTimeMillis()

                    // Salva o progresso quando passam de 512KB ou de 5s desde o último save
                    if (bytesSinceLastFlush > 512 * 1024L || (now - lastHeartbeat) > 5000) {
                        val updatedCache = mediaCache.copy(
                            totalBytes = currentBytes,
                            downloadedBytes = currentBytes,
                            lastHeartbeatTimestamp = now
                        )
                        dao.saveMedia(updatedCache)
                        bytesSinceLastFlush = 0L
                        lastHeartbeat = now
                        updateFileProgress(item.id, fileName, currentBytes, expectedMetadataSize)
                    }
                }

                outputStream.flush()
                
                // Salva totalBytes REAL atualizado
                finalTotal = tmpFile.length()
                dao.saveMedia(mediaCache.copy(
                    totalBytes = finalTotal,
                    downloadedBytes = finalTotal,
                    lastHeartbeatTimestamp = System.currentTimeMillis()
                ))

                // A short file keeps its .tmp so the next attempt can resume. A file longer than
                // expected is deleted because it cannot be resumed.
                if (totalSize > 0 && finalTotal != totalSize) {
                    if (finalTotal > totalSize && tmpFile.exists()) {
                        tmpFile.delete()
                    }
                    throw Exception("Download incompleto: ${finalTotal}B de ${totalSize}B")
                }

                // Size validation against the metadata runs only when the server sent no usable
                // length.
                if (totalSize == 0L) {
                    if (!validateDownloadedSize(item, finalTotal, expectedMetadataSize)) {
                        throw Exception("Size validation failed")
                    }
                }

                // Valida o conteúdo do .tmp antes do moveFile e do checksum
                if (!validateContent(tmpFile, extension, finalTotal)) {
                    throw Exception("Content validation failed")
                }
            } catch (e: Throwable) {
                // Fecha os streams e a resposta antes de propagar a falha
                try { outputStream.close() } catch (_: Exception) {}
                try { inputStream.close() } catch (_: Exception) {}
                response.close()
                throw e
            }

            try { outputStream.close() } catch (_: Exception) {}
            try { inputStream.close() } catch (_: Exception) {}
            response.close()

            // Confere que o .tmp ainda existe e não está vazio
            if (!tmpFile.exists() || tmpFile.length() == 0L) {
                throw Exception("Temp file invalid after download")
            }

            // Obtém o tamanho antes do moveFile
            val tmpSizeForStatus = tmpFile.length()
            Log.d("DownloadManager", "📦 Temp file ready: ${tmpFile.name} ($tmpSizeForStatus bytes)")
            
            // Move para o arquivo final
            if (!moveFile(tmpFile, file)) {
                throw Exception("Failed to move file to final location")
            }

            // Verificação de checksum: em divergência apaga os arquivos e falha para novo download.
            val finalHash = try {
                computeFileHash(file, item.checksum)
            } catch (_: Exception) {
                null
            }

            // Conteúdo dinâmico não passa pela verificação de checksum.
            val isDynamicContent = item.isDynamicContent == true
            val expectedFromServer = item.checksum?.let { extractChecksumValue(it) }
            // Both files are deleted, so a retry cannot resume from a corrupt prefix.
            if (!isDynamicContent && expectedFromServer != null && 
                expectedFromServer.isNotEmpty() && finalHash != null && 
                expectedFromServer != finalHash) {
                Log.e("DownloadManager", "❌ Checksum mismatch ${item.id}: esperado=$expectedFromServer, obtido=$finalHash. Apagando e re-baixando.")
                com.selronix.player.monitoring.RemoteLogger.log("warning", "download", "Checksum invalido midia ${item.id} - re-baixando")
                if (file.exists()) file.delete()
                if (tmpFile.exists()) tmpFile.delete()
                throw Exception("Checksum mismatch")
            }
            val resolvedChecksum = finalHash ?: item.checksum

            // Salva COMPLETED com o tamanho capturado antes do move
            val finalCache = mediaCache.copy(
                size = tmpSizeForStatus,
                downloadedBytes = tmpSizeForStatus,
                status = "completed",
                checksum = resolvedChecksum,
                retryCount = 0,
                totalBytes = 0L,
                lastHeartbeatTimestamp = 0L
            )
            dao.saveMedia(finalCache)

            // The entry is removed here when the download completes.
            bestProgress.remove(item.id)
            updateProgress()

            val resumeLabel = if (resuming) " [RESUMED]" else ""
            Log.d("DownloadManager", "✅ Downloaded: ${item.id} ($tmpSizeForStatus bytes)$resumeLabel")
            com.selronix.player.monitoring.RemoteLogger.log("info", "download", "Concluido midia ${item.id} (${tmpSizeForStatus}B)${if (resuming) " [retomado]" else ""}")

            // Reportar sucesso ao backend com o tamanho capturado
            reporter.reportSuccess(
                mediaId = item.id,
                fileSizeBytes = tmpSizeForStatus
            )

            // Conteúdo HTML: garante o arquivo de localização
            if (extension.lowercase() == "html") {
                ensureLocationFile()
            }

        } catch (e: Exception) {
            Log.e("DownloadManager", "❌ Failed ${item.id}: ${e.message}")
            // Falha na validação de conteúdo: remove o .tmp
            if (e.message?.contains("Content validation failed") == true && tmpFile.exists()) {
                tmpFile.delete()
            }
            handleDownloadError(item, e, resumeFrom)
        } finally {
            // Garante que a barra de progresso do arquivo desapareça mesmo em erro
            removeFileProgress(item.id)
        }
    }


}
